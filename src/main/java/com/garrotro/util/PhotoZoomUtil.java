/*
 * Resolves an image Uri to a file path according to its scheme and document authority. A file Uri
 * gives its own path. Document Uris from external storage, downloads or media providers are mapped
 * to a storage path or to a MediaStore query. Other content Uris are queried for their DATA
 * column. When a query finds nothing or fails, the Uri's own path is returned instead.
 */
package com.garrotro.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 把图库返回的 Uri（file、content 或 4.4 以上的文档 Uri）转成图片文件路径，供裁剪使用
 */
public class PhotoZoomUtil {

	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			// A document id such as "image:42" splits into a type and a row id; for external
			// storage the part after the colon is the path relative to the storage root.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				return Environment.getExternalStorageDirectory() + "/" + (split.length > 1 ? split[1] : "");
			}
			if ("com.android.providers.downloads.documents".equals(authority)) {
				// A download id that is not numeric throws NumberFormatException, and the original
				// Uri is queried instead.
				try {
					return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
							Long.parseLong(split[0])), null, null);
				} catch (NumberFormatException e) {
					return getDataColumn(context, uri, null, null);
				}
			}
			if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
				// Any type other than video or audio, e.g. image, is looked up in the image table.
				Uri contentUri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
						: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
			}
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		return uri.getPath();
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			LogUtils.log(e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached when the query returns no row or throws.
		return uri.getPath();
	}
}
