/*
 * Adapts a list of ImageData to the thumbnail strip, creating an ImageViewHolder from item_image
 * for each row and binding the entry at its position. The list is held by reference and returned
 * as-is by getImageList, so callers add and remove entries directly and must then call the
 * matching notify method.
 */
package com.ralderix.photocapture.camera;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galves.hercules3.R;
import com.ralderix.photocapture.utils.AppUtils;

import java.util.List;

public class ImagesRecyclerViewAdapter extends RecyclerView.Adapter<ImageViewHolder> {

    public List<ImageData> getImageList() {
        return imageList;
    }

    private List<ImageData> imageList;
    private ItemOnClick itemOnClick;

    public ImagesRecyclerViewAdapter(List<ImageData> imageList, ItemOnClick itemOnClick) {
        this.imageList = imageList;
        this.itemOnClick = itemOnClick;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ImageViewHolder(AppUtils.inflate(viewGroup, R.layout.item_image), itemOnClick);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        holder.bindData(imageList.get(position));
    }

    @Override
    public int getItemCount() {
        return imageList.size();
    }
}
