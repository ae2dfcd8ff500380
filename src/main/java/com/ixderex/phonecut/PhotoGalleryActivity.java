package com.ixderex.phonecut;

public class PhotoGalleryActivity extends SimpleTitleActivity {
    public PhotoGalleryActivity() {
        super(R.string.photo_gallery);
    }
}
