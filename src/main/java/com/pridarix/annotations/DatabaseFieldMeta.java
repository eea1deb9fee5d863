/*
 * Maps one annotated field, possibly reached through a chain of nested parent fields, to a SQL
 * column name and type, and copies its value between an object and Android ContentValues or a
 * Cursor. extractFields builds the metadata and expands nested fields through
 * DatabaseTableBuilder. setValue writes one object's value into a row, and getValue reads it back,
 * both first walking the same parent chain from the root object.
 */
package com.pridarix.annotations;

import android.content.ContentValues;
import android.database.Cursor;

import com.pridarix.util.JBLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

public class DatabaseFieldMeta {
	
	private static final String TAG = "DatabaseFieldMeta";
	
	public final Field field;
	/**
	 * Fields walked in order from the root object to reach the object that holds field; null or
	 * empty for a top-level field.
	 */
	public final Field[] parents;
	public final String name;
	public final boolean key;
	public final boolean unique;
	public final boolean nested;
	public final String sqlName;
	public final String sqlType;

	
	private DatabaseFieldMeta(Field field, DatabaseField annotation, Field... parents) throws IllegalArgumentException {
		
		String prefix = new String();
		if (parents != null) {
			for (Field f : parents) {
				// Each parent name plus an underscore forms the column prefix, so parents address
				// and geo with field lat give the sqlName address_geo_lat.
				prefix += f.getName() + "_";
			}
		}
		
		this.nested = annotation.nested();
		this.field = field;
		this.parents = parents;
		this.unique = annotation.unique();
		
		if (annotation.name() != null && annotation.name().length() > 0) {
			this.name = annotation.name();
			this.sqlName = prefix + annotation.name();
		} else {
			this.name = field.getName();
			this.sqlName = prefix + field.getName();
		}
		
		// Only the integer-like types keep the annotation's key flag; every other supported type
		// forces key to false, and booleans of both kinds are stored as STRING text.
		if (field.getType() == int.class || 
			field.getType() == long.class ||
			field.getType() == Integer.class || 
			field.getType() == Long.class) {
			this.key = annotation.key();
			this.sqlType = "INTEGER";
		} else if (field.getType() == String.class) {
			this.key = false;
			this.sqlType = "STRING";
		} else if(field.getType() == boolean.class) {
			this.key = false;
			this.sqlType = "STRING";
		} else if(field.getType() == Boolean.class) {
			this.key = false;
			this.sqlType = "STRING";
		} else if (field.getType() == float.class) {
			this.key = false;
			this.sqlType = "FLOAT";
		} else if (field.getType() == Float.class) {
			this.key = false;
			this.sqlType = "FLOAT";
		} else if (field.getType() == double.class) {
			this.key = false;
			this.sqlType = "DOUBLE";
		} else if (field.getType() == Double.class) {
			this.key = false;
			this.sqlType = "DOUBLE";
		} else {
			// Any other type, including a plain object type, is rejected here; extractFields
			// catches the exception and the field gets no column.
			JBLog.d(TAG, "Field type not supported :" + this.name);
			throw new IllegalArgumentException("Field type not supported");
		}		
	}
	
	public static Collection<DatabaseFieldMeta> extractFields(Field field, Field... parents) {
		
		Collection<DatabaseFieldMeta> res = new ArrayList<DatabaseFieldMeta>();		
		DatabaseField annotation = field.getAnnotation(DatabaseField.class);
		
		// A field without the annotation yields an empty collection.
		if (annotation != null) {
			
			// A nested field adds no column of its own: it is appended to the parent chain and the
			// annotated fields of its type are collected under that longer prefix.
			if (annotation.nested()) {
				Field[] t = new Field[parents.length + 1];
				System.arraycopy(parents, 0, t, 0, parents.length);
				t[parents.length] = field;
				res.addAll(DatabaseTableBuilder.extractFieldsAsList(field.getType(), t));
			} else {
				
				try {
					// An unsupported type only prints a stack trace, so the field is silently left
					// out of the result.
					res.add(new DatabaseFieldMeta(field, annotation, parents));
				} catch (IllegalArgumentException iae) {
					iae.printStackTrace();
				}				
			}				
		}
		return res;
	}
	
	void setValue(ContentValues values, Object object) {
		
		// Key columns are never put into the values.
		if (!key) {
			
			try {
				
				Field field = this.field;
				if (parents != null) {
					for (Field parent : parents) {
						// If an intermediate object is null, the next Field.get throws
						// NullPointerException, which is caught below, so no column is put for
						// this field.
						object = parent.get(object);
					}
				}
				
				if (object != null) {
    				if (field.getType() == int.class) {
    					values.put(sqlName, field.getInt(object));
    				} else if (field.getType() == long.class) {
    					values.put(sqlName, field.getLong(object));
    				} else if (field.getType() == String.class) {
    					if (field.get(object) == null) {
    						values.putNull(sqlName);
    					} else {
    						values.put(sqlName, (String)field.get(object));
    					}
    				} else if (field.getType() == boolean.class) {
    				    // Written as the text true or false, matching the STRING type chosen in
    				    // the constructor.
    				    values.put(sqlName, field.getBoolean(object) ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
    				} else if (field.getType() == float.class) {
    				    values.put(sqlName, field.getFloat(object));
    				} else if (field.getType() == double.class) {
    				    values.put(sqlName, field.getDouble(object));
                    } else if (field.getType() == Integer.class) {
    				    Integer value = (Integer)field.get(object); 
                        values.put(sqlName, value != null ? value.intValue() : null);
    				} else if (field.getType() == Long.class) {
    				    Long value = (Long)field.get(object);
    				    values.put(sqlName, value != null ? value.longValue() : null);
    				} else if (field.getType() == Boolean.class) {
    				    Boolean value = (Boolean)field.get(object);
    				    values.put(sqlName, value != null ? value.toString() : null);
    				} else if (field.getType() == Float.class) {
    				    Float value = (Float)field.get(object);
    				    values.put(sqlName, value != null ? value.floatValue() : null);
    				} else if (field.getType() == Double.class) {
    				    Double value = (Double)field.get(object);
    				    values.put(sqlName, value != null ? value.doubleValue() : null);
    				}
				}
			} catch (NullPointerException e) {
				JBLog.d("Armstrong", "DatabaseFieldMeta >>> NullPointerException > " + e.getMessage());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				JBLog.d("Armstrong", "Illegal Access exception for field : " + sqlName);
				e.printStackTrace();
			}
		}
	}
	
	void getValue(Cursor cursor, Object object) {
		
		try {
			
			int index = cursor.getColumnIndex(sqlName);
			// A column that the cursor does not contain leaves the field unchanged.
			if (index != -1) {
				
				Field field = this.field;
				
				// If we have nested fields
				if (parents != null) {
					for (Field parent : parents) {
						Object o = parent.get(object);
						if (o == null) {
							// A missing intermediate object is created with its no-argument
							// constructor and stored in the parent, so the nested value has
							// somewhere to go.
							o = parent.getType().newInstance();
							parent.set(object, o);
						}
						object = o;
					}
				}
				
				if (field.getType() == int.class) {
					field.setInt(object, cursor.getInt(index));
				} else if (field.getType() == long.class) {
					field.setLong(object, cursor.getLong(index));
				} else if (field.getType() == String.class) {
					field.set(object, cursor.getString(index));
				} else if (field.getType() == boolean.class) {
				    // A NULL column reads as false; otherwise only the exact text true gives true.
				    if (cursor.isNull(index)) {
				        field.setBoolean(object, false);
				    } else {
				        field.setBoolean(object, cursor.getString(index).equals(Boolean.TRUE.toString()));
				    }
				} else if (field.getType() == float.class) {
			        field.setFloat(object, cursor.getFloat(index));
				} else if (field.getType() == double.class) {
				    field.setDouble(object, cursor.getDouble(index));
				} else if (field.getType() == Integer.class) {
	                field.set(object, !cursor.isNull(index) ? cursor.getInt(index) : null);
				} else if (field.getType() == Long.class) {
				    field.set(object, !cursor.isNull(index) ? cursor.getLong(index) : null);
				} else if (field.getType() == Double.class) {
                    field.set(object, !cursor.isNull(index) ? cursor.getDouble(index) : null);
				} else if (field.getType() == Float.class) {
                    field.set(object, !cursor.isNull(index) ? cursor.getFloat(index) : null);
				} else if (field.getType() == Boolean.class) {
                    // Boolean.valueOf ignores case, unlike the primitive branch above; a NULL
                    // column sets the field to null.
                    field.set(object, !cursor.isNull(index) ? Boolean.valueOf(cursor.getString(index)) : null);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
	}
}
