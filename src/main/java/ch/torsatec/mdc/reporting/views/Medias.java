/*
 * Shows media attachments as tappable table rows and opens a tapped file in another app. setMedias
 * rebuilds the rows, choosing a row layout by MIME type, filling in the name and storing the
 * MediaData as the row's tag so the shared click handler can read it back. A click turns the file
 * path into a FileProvider content URI and sends an ACTION_VIEW intent that grants read
 * permission.
 */
package ch.torsatec.mdc.reporting.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import ch.torsatec.mdc.provider.tasks.MediaData;
import ch.torsatec.mdc.reporting.R;

import java.io.File;

public class Medias extends TableLayout {

    public Medias(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The fld_medias content is attached to this table, but the next setMedias call removes it
        // along with any earlier rows.
        inflater.inflate(R.layout.fld_medias, this, true);
    }

    public Medias(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fld_medias, this, true);
    }

    public void setMedias( MediaData[] medias) {
        setMedias( medias, getResources().getDimensionPixelSize(R.dimen.fld_margin_top), getResources().getDimensionPixelSize(R.dimen.fld_margin_top_big));
    }

    public void setMedias( MediaData[] medias, int marginTop, int marginTopBig) {
        // Clearing first makes each call replace the list rather than add to it.
        removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // medias must be non-null, and so must each entry's MIME type, since both are dereferenced
        // without checks.
        for (int i = 0; i < medias.length; i++) {
            boolean isLastRow = (i == (medias.length -1));
            boolean isFirstRow = (i == 0);

            MediaData media = medias[i];
            ViewGroup rowLayout;
            if( media.getMimeType().equals( "application/pdf")) {
                rowLayout = (ViewGroup)inflater.inflate(R.layout.media_list_row_pdf, null);
            }
            else if( media.getMimeType().equals( "text/html")) {
                rowLayout = (ViewGroup)inflater.inflate(R.layout.media_list_row_html, null);
            }
            else if (media.getMimeType().equals( "image/jpeg") || media.getMimeType().equals( "image/png")) {
                rowLayout = (ViewGroup)inflater.inflate(R.layout.media_list_row_img, null);
            }
            else  if( media.getMimeType().equals( "text/plain")) {
                rowLayout = (ViewGroup)inflater.inflate(R.layout.media_list_row_text, null);
            }
            else {
                // Any other MIME type gets no row, including a differently cased one, because
                // equals is case-sensitive.
                continue;
            }

            TextView mediaName = (TextView)rowLayout.findViewById(R.id.media_name);
            mediaName.setText( media.getName());
            // allow clickable
            rowLayout.setTag( media);
            rowLayout.setClickable(true);
            rowLayout.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediaData data = (MediaData)view.getTag();
                    File file = new File(data.getFileName());
                    // A missing or unreadable file only logs a warning and opens nothing.
                    if (file.exists() && file.canRead()) {
                        // The authority must match a FileProvider declared for the app and the
                        // file must lie in one of its configured paths, or getUriForFile throws.
                        Uri contentUri = FileProvider.getUriForFile(getContext(), "ch.torsatec.mdc.files", file);
						Log.d( TAG, "open file " + contentUri + " " + data.getMimeType());

                        Intent intent = new Intent( Intent.ACTION_VIEW);
                        intent.setDataAndType( contentUri, data.getMimeType());
                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content
                        // URI; setFlags replaces any flags set earlier.
                        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |  Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Starting the activity fails when, for example, no app handles the MIME
                        // type; the exception is only logged.
                        try {
                            getContext().startActivity( intent);
                        }
                        catch( Exception ex) {
                            Log.e("error", "" + ex);
                        }
                    }
                    else {
                        Log.w( TAG, "cannot read from " + data.getFileName());
                    }
                }
            });

            // With three media, row 0 gets marginTopBig on top, rows 1 and 2 get marginTop, and
            // row 2 also gets marginTopBig at the bottom; a single entry gets the big value on
            // both sides.
            int paddingTop = isFirstRow ? marginTopBig : marginTop;
            int paddingBottom = isLastRow ? marginTopBig : rowLayout.getPaddingBottom();
            rowLayout.setPadding( rowLayout.getPaddingLeft(), paddingTop, rowLayout.getPaddingRight(), paddingBottom);
            addView(rowLayout);
        }
    }

    static String TAG = "Medias";
}
