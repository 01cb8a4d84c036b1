/*
 * Binds a list of ImageData into image_item rows showing a title, a thumbnail decoded at half
 * width and height, and a count badge when the count is positive. The ImageView tag records which
 * name it currently shows, so rebinding the same name skips decoding the file again. Each row
 * layout is tagged with its position and starts a drag with itself as local state on long press.
 */
package gardadex.skinanalyzer;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> implements View.OnLongClickListener {
    public static interface OnItemClickListener {
        public void onItemClick(int pos);
    }
    Context mContext;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mLayout;
        public TextView mTitleText;
        public ImageView mImageView;
        public TextView mNumberText;

        public ViewHolder(View view) {
            super(view);
            mLayout = view.findViewById(R.id.main_layout);
            mTitleText = (TextView)view.findViewById(R.id.title);
            mImageView = (ImageView)view.findViewById(R.id.image_view);
            mNumberText = (TextView)view.findViewById(R.id.view_name_text);
        }
    }

    ArrayList<ImageData> mImageData;
    ImageAdapter(ArrayList<ImageData> data, Context context) {
        mImageData = data;
        mContext = context;
    }

    @Override
    public ImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {
        ImageData data = mImageData.get(pos);
        if(data.mName != null) {
            holder.mTitleText.setText(data.mName);
        }

        // A recycled holder whose tag already equals this name keeps its bitmap. A null name is
        // decoded on every bind, because the tag stays null.
        Object obj = holder.mImageView.getTag();
        if(obj == null || !obj.equals(data.mName)) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Halves each dimension, so the decoded bitmap holds a quarter of the pixels.
            opt.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeFile(data.mPath, opt);
            if(bitmap != null) {
                holder.mImageView.setImageBitmap(bitmap);
                holder.mImageView.setTag(data.mName);
            } else {
                // Nothing of the earlier item stays under this item's title.
                holder.mImageView.setImageBitmap(null);
                holder.mImageView.setTag(null);
            }
        }

        if(data.mNum > 0) {
            holder.mNumberText.setText(String.valueOf(data.mNum));
            holder.mNumberText.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the badge's space in the layout, while GONE would collapse it.
            holder.mNumberText.setVisibility(View.INVISIBLE);
        }
        // Lets a drag target read the position from the dragged view's tag.
        holder.mLayout.setTag(pos);
        holder.mLayout.setOnLongClickListener(this);
    }

    public void clearSelection() {
    }

    @Override
    public int getItemCount() {
        return mImageData.size();
    }

    @Override
    public boolean onLongClick(View v) {
        ClipData data = ClipData.newPlainText("", "");
        // The shadow is taken from the image area only, and the whole row is passed as the local
        // state.
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v.findViewById(R.id.image_layout));
        // startDragAndDrop exists from API 24. Older versions use startDrag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            v.startDragAndDrop(data, shadowBuilder, v, 0);
        }
        else {
            v.startDrag(data, shadowBuilder, v, 0);
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
