package ads;

import android.net.Uri;

import app.layout.Alignment;
import app.layout.PropertyMap;

import java.io.File;

import overlay.model.JsonModel;
import transition.TransitionSpec;

/** One playable item of a playlist: what to play, for how long, and how it comes in and goes out. */
public final class AdRequest implements Cloneable {

  /** 0 video or audio, 1 stream, 2 image. */
  public int type;
  /** The stream's address, or the asset folder (from the document's "uri") that holds file. */
  public String url;
  /** The stored file name, null for a stream. */
  public String file;
  public int duration;
  public String id = null;
  /** Clip start in the media, ms. */
  public int offset = 0;
  public float rate = 1f;
  /** Integer %, or int[][] of {time ms, gain %} pairs. */
  public Object gain = 100;
  public int alpha = 255;
  public boolean adv = false;
  public Alignment alignment = null;
  public PropertyMap properties = null;
  public JsonModel extras = null;
  public TransitionSpec fadeIn;
  public TransitionSpec fadeOut;
  /** Leading blank of the item, ms; the item has none. */
  public int startOffset = 0;
  /** How long before its start the item is handed to its decoder, ms. */
  public long delay = 0;
  public String mediaType = null;

  public AdRequest(int type, String url, String file, int duration, TransitionSpec in, TransitionSpec out) {
    this.type = type;
    this.url = url;
    this.file = file;
    this.duration = duration;
    this.fadeIn = in;
    this.fadeOut = out;
  }

  public AdRequest(int type, String url, int duration, TransitionSpec in, TransitionSpec out) {
    this(type, url, null, duration, in, out);
  }

  /** Play length in ms; Integer.MAX_VALUE plays without end. */
  public int getDuration() {
    return duration;
  }

  /**
   * The stored file inside its asset folder: the folder's own Uri (content://...) plus the file,
   * or a file Uri when the folder is a plain path. Null for a stream, whose url is played as is.
   */
  public Uri getUri() {
    if (file == null || url == null) {
      return null;
    }
    Uri folder = Uri.parse(url);
    if (folder.getScheme() == null) {
      return Uri.fromFile(new File(url, file));
    }
    return folder.buildUpon().appendPath(file).build();
  }

  /** Shallow copy: transitions, gain, alignment, properties and extras are shared with the original. */
  public final AdRequest clone() {
    try {
      return (AdRequest) super.clone();
    } catch (final CloneNotSupportedException ce) {
      return null;
    }
  }

  /** Nothing to show: no source and no extras to draw from. */
  public boolean isEmpty() {
    return url == null && file == null && extras == null;
  }
}
