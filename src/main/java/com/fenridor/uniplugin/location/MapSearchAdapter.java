/*
 * Shows MapPointBean results in a RecyclerView, with each row showing a title, an address, a
 * divider and a check mark. Tapping a row records its id as the chosen one, redraws the whole list
 * so only rows with that id show the mark, and passes the point to the OnItemClick listener.
 * clearCurrentChooseId removes the mark. The adapter keeps the caller's list itself rather than a
 * copy, so after changing it the caller must call a notify method.
 */
package com.fenridor.uniplugin.location;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MapSearchAdapter extends RecyclerView.Adapter<MapSearchAdapter.VH> {
    /**
     * Null means no row is marked. Rows are matched by id, so rows sharing an id are marked
     * together.
     */
    private String currentChooseId;
    private final OnItemClick onItemClick;

    public MapSearchAdapter(List<MapPointBean> data, OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
        this.data = data;
    }

    public void clearCurrentChooseId(){
        currentChooseId = null;
        notifyDataSetChanged();
    }

    public interface OnItemClick{
        void onItemClick(MapPointBean mapPointBean);
    }

    private final List<MapPointBean> data;

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return data == null ? 0 : data.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.bindData(data.get(holder.getAdapterPosition()));

        //设置分割线
        holder.viewLine.setVisibility(holder.getAdapterPosition() == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_map_search, parent, false);
        return new VH(v);
    }


    public class VH extends RecyclerView.ViewHolder {
        TextView tvAddress;
        TextView tvDetailAddress;
        View viewLine;
        ImageView ivChoose;

        public VH(View itemView) {
            super(itemView);
            tvAddress = itemView.findViewById(R.id.tvAddress);
            tvDetailAddress = itemView.findViewById(R.id.tvDetailAddress);
            viewLine = itemView.findViewById(R.id.viewLine);
            ivChoose = itemView.findViewById(R.id.ivChoose);
        }

        public void bindData(MapPointBean mapPointBean) {
            tvAddress.setText(mapPointBean.title);
            tvDetailAddress.setText(mapPointBean.address);
            // Each point's id must be non-null for this comparison.
            ivChoose.setVisibility(mapPointBean.id.equals(currentChooseId) ? View.VISIBLE : View.INVISIBLE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    currentChooseId = mapPointBean.id;
                    // A full redraw is needed so the previously chosen row also loses its mark.
                    notifyDataSetChanged();
                    if (onItemClick != null){
                        onItemClick.onItemClick(mapPointBean);
                    }
                }
            });
        }
    }
}
