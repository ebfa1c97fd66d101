/*
 * Lists every image in the device media store as a grid of thumbnails, newest first, and returns
 * the ticked ones to the caller. Paths and orientations are read once in onCreate into two
 * parallel lists, so index i in one always matches index i in the other and grid position i. The
 * OK button walks those lists against the grid's checked positions and packs the chosen files,
 * their rotation angles and the quality choice into the result Intent before finishing.
 */
package com.taldazo.alumni.kyunggi;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

// 기기의 사진을 썸네일로 보여주고 여러 장을 골라 uris, orientations, quality로 돌려준다.
public class AlbumActivity extends Activity {

    /**
     * Filled only in onCreate; it is also the adapter's backing list, so its order is the grid
     * order.
     */
    ArrayList<String> paths = new ArrayList<>();
    /**
     * Rotation in degrees for the image at the same index in paths; it is passed on as the angle
     * to turn that image by.
     */
    ArrayList<Integer> orientations = new ArrayList<>();
    GridView albumGrid;
    CheckBox qualityCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        albumGrid = findViewById(R.id.albumGrid);
        qualityCheck = findViewById(R.id.qualityCheck);

        // Column 0 is the file path and column 1 the orientation, which the loop reads by index,
        // so the projection order must not change. A null selection returns every external image.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves both lists empty, the grid shows nothing and OK returns empty
        // lists.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
                orientations.add(cursor.getInt(1));
            }
            cursor.close();
        }
        Log.i("AlbumActivity", "사진 " + paths.size() + "장");

        albumGrid.setAdapter(new ArrayAdapter<String>(this, 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused as it is; every property is set again below so it
                // never keeps settings from another position.
                ImageView thumbnail = convertView != null ? (ImageView) convertView : new ImageView(AlbumActivity.this);
                thumbnail.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumbnail.setPadding(8, 8, 8, 8);
                thumbnail.setBackgroundResource(R.drawable.album_item); // 선택된 사진은 테두리로 표시
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at one eighth of width and height, so a 4000×3000 photo becomes 500×375,
                // which keeps thumbnail memory small.
                options.inSampleSize = 8;
                thumbnail.setImageBitmap(BitmapFactory.decodeFile(paths.get(position), options));
                return thumbnail;
            }
        });

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Uri> uris = new ArrayList<>();
                ArrayList<Integer> rotations = new ArrayList<>();
                SparseBooleanArray checked = albumGrid.getCheckedItemPositions();
                // Positions missing from the sparse array read as false, so only ticked items are
                // taken, in grid order.
                for (int i = 0; i < paths.size(); i++) {
                    if (checked.get(i)) {
                        uris.add(Uri.fromFile(new File(paths.get(i))));
                        rotations.add(orientations.get(i));
                    }
                }
                Intent data = new Intent();
                data.putParcelableArrayListExtra("uris", uris);
                data.putIntegerArrayListExtra("orientations", rotations);
                // Only the two strings "high" and "normal" are ever sent.
                data.putExtra("quality", qualityCheck.isChecked() ? "high" : "normal");
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
