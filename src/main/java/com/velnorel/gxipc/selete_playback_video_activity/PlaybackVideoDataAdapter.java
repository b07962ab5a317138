/*
 * Backs a ListView of remote recording file names, where each row shows one name and a delete
 * button. Taps on that button go to the registered OnDeleteClickListener along with the row
 * position. The MVC library fills the list through the IDataAdapter calls: a refresh replaces the
 * names and a load-more appends them. getData hands out the same live list that callers read and
 * edit.
 */
package com.velnorel.gxipc.selete_playback_video_activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnorel.gxipc.R;
import com.shizhefei.mvc.IDataAdapter;

import java.util.ArrayList;
import java.util.List;

public class PlaybackVideoDataAdapter extends BaseAdapter implements IDataAdapter<List<String>>{
    private final Context context;
    /**
     * Single backing list for getCount, getView and getData; callers that edit it through getData
     * must call notifyDataSetChanged themselves for the rows to update.
     */
    final List<String> fileNameList = new ArrayList<>();
    private OnDeleteClickListener onDeleteClickListener;

    public PlaybackVideoDataAdapter(Context context){
        this.context = context;
    }
    @Override
    public int getCount() {
        return fileNameList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        if(convertView == null)
        {
            convertView = View.inflate(context, R.layout.list_view_remote_record_file_list,null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else {
            viewHolder =  (ViewHolder)convertView.getTag();
        }



        viewHolder.mRemoteFileName.setText(fileNameList.get(i));
        // The listener is set on every bind, not only on inflate, because a recycled row must
        // report its current position i rather than the one it was first built for.
        viewHolder.mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onDeleteClickListener != null)
                onDeleteClickListener.onClick(viewHolder.mDeleteBtn, i);
            }
        });

        return convertView;
    }

    @Override
    public void notifyDataChanged(List<String> strings, boolean isRefresh) {

        // Example: holding [a, b], a refresh with [c] leaves [c], while a load-more with [c]
        // leaves [a, b, c].
        if(isRefresh)
            fileNameList.clear();

        fileNameList.addAll(strings);
        this.notifyDataSetChanged();
    }

    @Override
    public List<String> getData() {
        return this.fileNameList;
    }

    static class ViewHolder {
        View view;
        TextView mRemoteFileName;
        View mDeleteBtn;

        ViewHolder(View view) {
            this.view = view;
            this.mRemoteFileName = view.findViewById(R.id.remote_file_name);
            this.mDeleteBtn = view.findViewById(R.id.delete_btn);
        }
    }

    public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener){
            this.onDeleteClickListener = onDeleteClickListener;
    }

    interface OnDeleteClickListener{
        void onClick(View view, int position);
    }
}
