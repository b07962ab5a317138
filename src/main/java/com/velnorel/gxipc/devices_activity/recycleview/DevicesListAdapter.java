/*
 * Binds a list of DevicesBean to RecyclerView rows, each showing the UID and an icon for the
 * connection type. Taps and long presses go to an optional OnItemClickListener along with the
 * whole list and the row's position. The list is held by reference, so a change the caller makes
 * shows up once the adapter is notified.
 */
package com.velnorel.gxipc.devices_activity.recycleview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnorel.gxipc.R;

import java.util.List;

/**
 * One cell per device: its UID and an image for its connection type.
 */
public class DevicesListAdapter extends RecyclerView.Adapter<DevicesListAdapter.ViewHolder> {
    /**
     * Indexed by connectionType: 0 remote, 1 LAN, 2 AP. Any other value throws
     * ArrayIndexOutOfBoundsException when bound.
     */
    private static final int[] TYPE_IMAGES = {R.drawable.devices_type_remote, R.drawable.devices_type_lan, R.drawable.devices_type_ap};

    private final Context context;
    /**
     * The caller's list itself, not a copy.
     */
    private final List<DevicesBean> data;
    /**
     * May stay null; clicks are then ignored.
     */
    private OnItemClickListener itemClickListener;

    public DevicesListAdapter(Context context, List<DevicesBean> data) {
        this.context = context;
        this.data = data;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.devices_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DevicesBean devicesBean = data.get(position);
        holder.uidText.setText(devicesBean.getUid());
        // For example, connectionType 2 picks devices_type_ap.
        holder.typeImage.setImageResource(TYPE_IMAGES[devicesBean.getConnectionType()]);
        // Set again on every bind, replacing the listener from the row's earlier use when the
        // holder is recycled.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(view, data, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (itemClickListener != null)
                    itemClickListener.onItemLongClick(view, data, holder.getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView typeImage;
        final TextView uidText;

        ViewHolder(View itemView) {
            super(itemView);
            typeImage = itemView.findViewById(R.id.devices_type_image);
            uidText = itemView.findViewById(R.id.devices_uid_text);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, List<DevicesBean> data, int position);

        void onItemLongClick(View view, List<DevicesBean> data, int position);
    }
}
