package net.ixletro.android.tasker;

import android.graphics.Bitmap;

public enum ImageFormat
{
    PNG(Bitmap.CompressFormat.PNG);

    final Bitmap.CompressFormat format;

    ImageFormat(Bitmap.CompressFormat format)
    {
        this.format = format;
    }
}
