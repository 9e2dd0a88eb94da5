package api;

import java.util.List;

import model.ServerInfo;
import model.TestConfig;
import retrofit2.Call;
import retrofit2.http.GET;

public interface ApiService {
    @GET("SAMP/servers.json")
    Call<List<ServerInfo>> getServers();

    @GET("SAMP/test.json")
    Call<TestConfig> getTestConfig();
}
