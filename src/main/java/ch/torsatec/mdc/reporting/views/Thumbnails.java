/*
 * Shows a horizontally scrolling row of picture thumbnails and reports taps and delete requests by
 * the picture's URI. setImages rebuilds the row, storing each URI as a tag on its ImageView. The
 * shared click and long-click handlers read that tag back and forward it to the single
 * OnClickListener set by the caller. A long click offers a delete menu only when such a listener
 * is set, and it always vibrates.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import ch.torsatec.mdc.provider.tasks.LoadContractTask.PictureData;
import ch.torsatec.mdc.reporting.R;

public class Thumbnails extends HorizontalScrollView {

    private LinearLayout container;

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    private boolean isReadOnly;

    public Thumbnails(Context context){
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fld_thumbnails,this,true);
        container = (LinearLayout) findViewById(R.id.image_container);
    }
    
    public void setImages(PictureData[] pictures){
        container.removeAllViews();
        // One LayoutParams object is shared by every thumbnail: full height, width from content, 4
        // px left margin and 2 px on the other sides.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(4, 2, 2, 2);
        for(PictureData pd : pictures){
            ImageView iv = new ImageView(getContext());
            // The URI travels with the view as a tag, so the shared listeners can tell which
            // picture was touched.
            iv.setTag(R.id.tag_uri, pd.getPictureUri());
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setOnClickListener(clickListener);
            iv.setOnLongClickListener(longClickListener);
            iv.setPadding(1, 1, 1, 1);
            iv.setBackgroundColor(getResources().getColor(android.R.color.black));
            iv.setLayoutParams(lp);
            iv.setImageBitmap(pd.getThumbnail());
            // setBackground needs Jelly Bean or later; on those versions the bordered drawable
            // replaces the black background color set above.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                iv.setBackground(getResources().getDrawable(R.drawable.black_border));
            }
            container.addView(iv);
        }
    }

    private final OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            // Without a listener no menu is shown, since there would be nobody to receive the
            // delete request.
            if(onClickListener!=null) {
                final PopupMenu popupMenu = new PopupMenu(getContext(), v);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.thumbnail_context_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        boolean handled = false;
                        // Only the delete item counts as handled; any other menu item returns
                        // false.
                        if (id == R.id.delete) {
                            onClickListener.onLongClick((Uri) v.getTag(R.id.tag_uri));
                            handled = true;
                        }
                        return handled;
                    }
                });
                popupMenu.show();
            }
            // The 150 ms vibration runs on every long click, whether or not a menu was shown.
            Vibrator v2 = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            v2.vibrate(150); //ms

            // Returning true consumes the long press, so no ordinary click is delivered for the
            // same touch.
            return true;
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener(){
        public void onClick(View v){
            if(onClickListener!=null)
                onClickListener.onClick((Uri) v.getTag(R.id.tag_uri));


        }
    };

    /**
     * A single listener receives both taps and delete requests; setting a new one replaces the
     * old.
     */
    OnClickListener onClickListener;
    public void setOnClickListener(OnClickListener listener){
        onClickListener = listener;
    }

    public interface OnClickListener{
        void onClick(Uri pictureUri);
        void onLongClick(Uri uri);
    }
}
