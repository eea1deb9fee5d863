package com.pridarix.annotations;

import com.pridarix.util.JBLog;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;
import org.codehaus.jackson.type.TypeReference;

/*
 * @implNote - Turns JSON text into objects of type T and objects into JSON
 * 				text, with one shared Jackson mapper. Properties that T does
 * 				not declare are ignored, since servers add fields.
 */
public class Builder<T> {

  private static final String TAG = Builder.class.getSimpleName();

  public static final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  protected final Class<T> cls;
  private final JavaType type;

  public Builder(Class<T> cls) {
    this.cls = cls;
    this.type = mapper.getTypeFactory().constructType(cls);
  }

  @SuppressWarnings("unchecked")
  public Builder(JavaType type) {
    this.cls = (Class<T>) type.getRawClass();
    this.type = type;
  }

  public Builder(TypeReference<T> ref) {
    this(mapper.getTypeFactory().constructType(ref));
  }

  /** Returns the object the JSON text describes, or null when the text can't be read as a T. */
  public T createFromJson(String json) {
    try {
      return mapper.readValue(json, type);
    } catch (Exception e) {
      JBLog.e(TAG, "createFromJson: " + e);
      return null;
    }
  }

  /** Returns the JSON text of the object, or null when it can't be written. */
  public static String generateJson(Object o) {
    try {
      return mapper.writeValueAsString(o);
    } catch (Exception e) {
      JBLog.e(TAG, "generateJson: " + e);
      return null;
    }
  }
}
