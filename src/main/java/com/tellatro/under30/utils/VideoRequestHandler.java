package com.tellatro.under30.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.c.c.u;
import com.c.c.x;
import com.c.c.z;

/**
 * Turns requests whose data.d scheme is "video" into a MINI_KIND thumbnail built from that path.
 */
public class VideoRequestHandler extends z
{
	public static String SCHEME_VIDEO = "video";

	@Override
	public boolean canHandleRequest(x data)
	{
		String scheme = data.d.getScheme();
		// A null scheme returns false.
		return (SCHEME_VIDEO.equals(scheme));
	}

	@Override
	public a_2 load(x data, int networkPolicy) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail( data.d.getPath(),   MediaStore.Images.Thumbnails.MINI_KIND);
		return new z.a_2(bitmap, u.d_2.DISK);
	}

}
