/*
 * Lets Picasso load a still frame for a local video: canHandleRequest claims requests by URI
 * scheme alone, and load decodes a thumbnail from the URI's path.
 */
package com.tellatro.under30.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

/**
 * Turns requests whose data.uri scheme is "video" into a MINI_KIND thumbnail built from that path.
 */
public class VideoRequestHandler extends RequestHandler
{
	/**
	 * Public and non-final, so reassigning it changes which scheme canHandleRequest accepts from
	 * then on.
	 */
	public static String SCHEME_VIDEO = "video";

	@Override
	public boolean canHandleRequest(Request data)
	{
		String scheme = data.uri.getScheme();
		// equals is called on the constant, so a URI with no scheme (getScheme returns null) gives
		// false instead of throwing.
		return (SCHEME_VIDEO.equals(scheme));
	}

	@Override
	public Result load(Request data, int networkPolicy) {
		// Only the path part of the URI is used as a file path; createVideoThumbnail returns null
		// when the video can't be decoded, and that null goes into the Result.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail( data.uri.getPath(),   MediaStore.Images.Thumbnails.MINI_KIND);
		// networkPolicy is not consulted; the source is reported as DISK because the frame comes
		// from a local file.
		return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
	}

}
