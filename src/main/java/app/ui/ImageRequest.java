/*
 * Immutable holder of an image URI with max width and height, a resize permission and a quality
 * value, all set once in the constructor.
 */
package app.ui;

import android.net.Uri;

public final class ImageRequest {

	public final int maxWidth;
	
	public final int maxHeight;
	
	public final boolean allowResize;
	
	public final Uri uri;
	
	public final int quality;
	
	public ImageRequest(Uri uri, int maxWidth, int maxHeight, boolean allowResize, int quality){
		this.uri = uri;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.allowResize = allowResize;
		this.quality = quality;
	}

}
