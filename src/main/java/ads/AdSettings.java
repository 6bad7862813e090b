package ads;

import app.layout.Alignment;
import app.layout.PropertyMap;

import org.json.JSONArray;

public final class AdSettings implements Cloneable {
  public boolean muted = false;
  public Object payload;
  public Object priority = 100;
  public boolean looping = false;
  public JSONArray tags = null;
  public PropertyMap source = null;
  public Alignment callback = null;

  /**
   * Shallow copy: tags, source, callback and payload are shared with the original.
   */
  public final AdSettings clone () {
    try {
      return (AdSettings)super.clone();
    } catch (final CloneNotSupportedException ce) {
      // Unreachable because this class implements Cloneable.
      return null;
    }
  }
}
