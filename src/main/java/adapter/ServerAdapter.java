package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellavio.cr.R;
import com.mellavio.launcher.activity.MainActivity;

import java.util.List;

import model.ServerInfo;

/**
 * A card per server; a tap starts the game through MainActivity.onPlayClicked.
 */
public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.Holder> {
    private final Context context;
    private final List<ServerInfo> servers;
    private MainActivity activity;

    public ServerAdapter(Context context, List<ServerInfo> servers, MainActivity activity) {
        this.context = context;
        this.servers = servers;
        this.activity = activity;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_server, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ServerInfo server = servers.get(position);
        holder.name.setText(server.getName());
        holder.version.setText(server.getVersion());
        holder.itemView.setOnClickListener(view -> {
            if (activity != null) {
                activity.onPlayClicked();
            }
        });
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    // The activity is going away: cards no longer call it.
    public void release() {
        activity = null;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView version;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.server_name);
            version = itemView.findViewById(R.id.server_version);
        }
    }
}
