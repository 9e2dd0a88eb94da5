package model;

public class NewsItem {
    private String title;

    public String getTitle() {
        return title;
    }
}
