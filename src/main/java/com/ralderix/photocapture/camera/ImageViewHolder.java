/*
 * Binds one thumbnail in the strip: it loads the image at the item's file path into the image view
 * and wires the remove icon to send a delete request, with that path, to the ItemOnClick listener.
 */
package com.ralderix.photocapture.camera;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galves.hercules3.R;
import com.ralderix.photocapture.utils.AppUtils;

public class ImageViewHolder extends RecyclerView.ViewHolder {

    private ImageView imageView;
    private ImageView ivRemoveImage;
    private ItemOnClick itemOnClick;

    public ImageViewHolder(View itemView, ItemOnClick itemOnClick) {
        super(itemView);
        imageView = itemView.findViewById(R.id.ivImageContainer);
        ivRemoveImage = itemView.findViewById(R.id.ivRemoveImage);
        this.itemOnClick = itemOnClick;
    }

    public void bindData(ImageData imageData) {
        AppUtils.loadURL(imageView, imageData.getFilePath());
        // A new listener is set on every bind, so a recycled holder reports the path of the item
        // it now shows.
        ivRemoveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemOnClick.onItemClicked(R.id.nav_image_delete, imageData.getFilePath());
            }
        });

    }
}
