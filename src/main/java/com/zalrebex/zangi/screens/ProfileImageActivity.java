package com.zalrebex.zangi.screens;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;

import java.io.File;

/**
 * Shows a group's photo full screen: the original image kept in the group's directory, or its
 * avatar when there is no original. The group is the "FiledUid" extra. A tap closes it.
 */
public class ProfileImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dir = CoreServiceImpl.groupChatDir + getIntent().getStringExtra("FiledUid");
        File image = new File(dir, "image.png");
        if (!image.exists()) {
            image = new File(dir, "avatar.png");
        }
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
        imageView.setOnClickListener(v -> finish());
        setContentView(imageView);
    }
}
