/*
 * Maps a Java class to one SQLite table: at construction it takes the table name from a
 * DatabaseTable annotation or the lower-cased simple class name, and gathers field metadata from
 * the class and every superclass. That metadata array drives each operation: createTable writes
 * one column per entry, createContentValues and createFromCursor copy values between objects and
 * rows, and the insert, update, query, delete and addColumn methods build on those two. Rows are
 * keyed by the Table._ID column. Its value is dropped before inserts so SQLite assigns it, and the
 * new row id is then written back into the object.
 */
package com.pridarix.annotations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;

import com.pridarix.util.JBLog;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/*
 * @implNote - This class provides you with a table builder for your SQLite 
 * 				database. It allows transformations from SQLite to Java data
 * 				types. Cursors can generate the object type from tables with
 * 				this method as well as insert objects via Content Values.
 * <br>
 */
public class DatabaseTableBuilder<T> extends Builder<T> {

  private final String  name;
  private final DatabaseFieldMeta[] fields;

  public DatabaseTableBuilder(Class<T> cls) {
    super(cls);
    name = extractTableName(cls);
    // Throws IllegalArgumentException from the constructor when no annotated field exists anywhere
    // in the class hierarchy.
    fields = extractFieldsAsArray(cls);
  }

  private static <T> String extractTableName(Class<T> cls) {
    String tableName;
    DatabaseTable dt = cls.getAnnotation(DatabaseTable.class);
    // A missing or empty annotation name falls back to the class name; for example, class
    // UserProfile with no name gives table userprofile.
    if (dt != null && dt.name() != null && dt.name().length() > 0)
      tableName = dt.name();
    else
      tableName = cls.getSimpleName().toLowerCase();

    return tableName;
  }

  static <T> DatabaseFieldMeta[] extractFieldsAsArray(Class<T> cls,
      Field... parents) throws IllegalArgumentException {
    List<DatabaseFieldMeta> flds = extractFieldsAsList(cls, parents);
    return flds.toArray(new DatabaseFieldMeta[flds.size()]);
  }

  static <T> List<DatabaseFieldMeta> extractFieldsAsList(Class<T> cls,
      Field... parents) throws IllegalArgumentException {

    Class<?> root = cls;
    List<DatabaseFieldMeta> fields = new ArrayList<DatabaseFieldMeta>();

    // Walks from cls up through each superclass until getSuperclass returns null, so inherited
    // annotated fields such as Table.id are included, with subclass fields listed first.
    do {
      for (Field f : root.getDeclaredFields())
        fields.addAll(DatabaseFieldMeta.extractFields(f, parents));
      root = root.getSuperclass();
    } while (root != null);

    // An empty result is rejected here, so every builder has at least one column.
    if (fields.size() == 0)
      throw new IllegalArgumentException("No fields have a "
          + DatabaseField.class.getSimpleName() + " annotation in "
          + cls.getSimpleName());

    return fields;
  }

  public String getTableName() {
    return name;
  }
  
  public void createTable(SQLiteDatabase db) {

    // first becomes true after the first column, so every later column is preceded by a comma.
    boolean first = false;
    boolean keyFound = false;

    StringBuilder stmt = new StringBuilder();
    stmt.append("CREATE TABLE ");
    stmt.append(name);
    stmt.append(" (");
    for (DatabaseFieldMeta f : fields) {
      if (!first)
        first = true;
      else
        stmt.append(", ");

      // For example, entries (_id, INTEGER, key) and (title, TEXT) give "CREATE TABLE note (_id
      // INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT);".
      stmt.append(f.sqlName);
      stmt.append(" ");
      stmt.append(f.sqlType);
      if (!keyFound && f.key) {
        keyFound = true;
        
        // only the first key field becomes the primary key
        stmt.append(" PRIMARY KEY AUTOINCREMENT");
      }

      if (f.unique)
        stmt.append(" UNIQUE");
    }
    stmt.append(");");

    JBLog.e("TABLE "+this.name, stmt.toString());
    // There is no IF NOT EXISTS, so execSQL fails when the table already exists.
    db.execSQL(stmt.toString());
  }

  public void dropTable(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + name);
  }

  @SuppressWarnings("unchecked")
  public ContentValues createContentValues(T obj) {

    ContentValues content = new ContentValues();

    for (DatabaseFieldMeta f : fields) {
      // Each field meta copies its own value from obj into content, in the order of fields.
      f.setValue(content, obj);
    }

    return content;
  }

  @SuppressWarnings("unchecked")
  public T createFromCursor(Cursor c) {

    T build;
    try {
      // Needs an accessible no-argument constructor; if instantiation fails, the stack trace is
      // printed and null is returned, and queryAsList skips null results.
      build = cls.newInstance();
      for (DatabaseFieldMeta f : fields) {
        f.getValue(c, build);
      }
      return build;
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public boolean insert(SQLiteDatabase db, T obj) {
    
    boolean success = false;

    ContentValues content = createContentValues(obj);
    // Removes _ID so AUTOINCREMENT assigns the key instead of the object's current id.
    content.remove(Table._ID);

    // Passing _ID as the null-column hack lets content with no other values still insert a row;
    // db.insert returns -1 on failure.
    long row = db.insert(name, Table._ID, content);
    if(row != -1){
	    for (DatabaseFieldMeta f : fields) {
	      // Writes the new row id into the first field whose meta name is _ID, such as Table.id,
	      // so obj now matches its stored row.
	      if (f.name.equals(Table._ID)) {
	        try {
	          f.field.setLong(obj, row);
	        } catch (IllegalArgumentException e) {
	          e.printStackTrace();
	        } catch (IllegalAccessException e) {
	          e.printStackTrace();
	        }
	        break;
	      }
	    }
	    success = true;
    }

    return success;
  }
  
  public boolean insertBulk(SQLiteDatabase db, T[] objects){
	  DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, this.name);
	  // One transaction covers all rows, so if any insert throws, endTransaction runs without
	  // setTransactionSuccessful and every row is rolled back.
	  db.beginTransaction();
	  try {
		for(T object : objects){
			final ContentValues content = createContentValues(object);
			content.remove(Table._ID);
			helper.insert(content);
		}

      db.setTransactionSuccessful();  
	  } finally {
		  db.endTransaction();
		  helper.close();
	  }
	return true;
  }
  
  /**
   * Update a field in the Database that equals the field name you choose with
   * this table object.
   */
  @SuppressWarnings("unchecked")
  public boolean updateWhereEquals(SQLiteDatabase db, T obj, String fieldname){
	  boolean success = false;
	  // Finds the field by its Java-side name, then matches rows on its SQL column using the
	  // object's current value as a string; for example, title "a" gives where "<sqlName> = ?"
	  // with args {"a"}. Every column is then rewritten.
	  for (DatabaseFieldMeta f : fields) {
	      if (f.name.equals(fieldname)) {
	        try {
	          String where = new StringBuilder(String.valueOf(f.sqlName)).append(" = ?").toString();
	          // A null field value matches no row, and false is returned. If no field matches
	          // fieldname, the method returns false.
	          if (f.field.get(obj) == null) return false;
	          String[] args = {f.field.get(obj).toString()};
	          
	          return update(db, obj, where, args);
	        } catch (IllegalArgumentException e) {
	          e.printStackTrace();
	        } catch (IllegalAccessException e) {
	          e.printStackTrace();
	        }
	      }
	  }
	  
	  return success;
  }
  
  public boolean updateValue(SQLiteDatabase db, T obj, String valueName, String fieldname){
	  boolean success = false;
	  ContentValues contentVals = new ContentValues();
	  
	  String where = null;
      String[] args = new String[1];
      
	  try{
		  // In one pass, fieldname supplies the WHERE column and its value, and valueName supplies
		  // the single column to write. If both name the same field, only the first branch runs,
		  // so contentVals stays empty and nothing is updated.
		  for (DatabaseFieldMeta f : fields) {
			  if (f.name.equals(fieldname)) {
				  where = new StringBuilder(String.valueOf(f.sqlName)).append(" = ?").toString();
				  args[0] = f.field.get(obj) == null ? null : f.field.get(obj).toString();
			  } else if (f.name.equals(valueName)){
				  f.setValue(contentVals, obj);
			  }
		  }  
		
		  // Updates only when a value column was found, the key field was found and its value is
		  // non-null.
		  if(contentVals.size() > 0 && where != null && args[0] != null){
			  success = update(db, contentVals, where, args);
		  }
		  
	  } catch (IllegalArgumentException e) {
          e.printStackTrace();
      } catch (IllegalAccessException e) {
          e.printStackTrace();
      }
	  
	  return success;
	  
  }

  
  /**
   * Writes every mapped column from obj, _ID included, to the rows matched by where.
   */
  public boolean update(SQLiteDatabase db, T obj, String where, String[] args) {

    boolean success = false;

    // update all fields in the table
    ContentValues content = createContentValues(obj);

    success = update(db, content, where, args);

    return success;
  }
  
  public boolean update(SQLiteDatabase db, ContentValues content, String where, String[] args) {
    boolean success = false;

    try {
      // db.update returns the number of rows changed. When it is zero, the log shows each ?
      // replaced by its arg; for example, "_id = ?" with {"5"} logs "_id = 5".
      int rows = db.update(name, content, where, args);
      if (rows == 0)
        JBLog.e("TABLE "+this.name, "Failed to update table where "+String.format(String.valueOf(where).replace("?", "%s"), (Object[])args));
      else
        success = true;
    } catch(SQLiteException e){
        // A SQLiteException is logged and turned into a false result.
        JBLog.e("TABLE "+this.name, "SQLiteException: "+e.getMessage());
    }

    return success;
  }

  public List<T> queryAsList(SQLiteDatabase db, String select,
      String where, String[] args, String order, String limit) {

    List<T> items;

    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    // The query reads only this table, and the null projection selects all columns.
    builder.setTables(name);

    Cursor query = null;
    items = new ArrayList<T>();

    try {
      query = builder.query(db, null, where,
          args, null, null, order, limit);
    } catch (IllegalArgumentException illegalE) {
      JBLog.e("TABLE "+name, illegalE.getMessage());
    } 
    
    try {
    		// moveToFirst returns false for an empty result, which is logged at debug level with
    		// the rebuilt SQL.
    		if (query != null && query.moveToFirst()) {
    			do {
    				T one = createFromCursor(query);
    				if (one != null)
    					items.add(one);
    			} while(query.moveToNext());
    		} else {
    	        // SDK 10 and below use the buildQuery overload that takes a selectionArgs array;
    	        // later versions call the overload without it.
    	        if(Build.VERSION.SDK_INT <= 10)
    	        	JBLog.d("TABLE "+this.name, "Failed to query table "
    	        		+ builder.buildQuery((String[])null, where, (String[])null, null, null, order, limit));
    	        else
    	            JBLog.d("TABLE "+this.name, "Failed to query table "
    	              + builder.buildQuery((String[])null, where, null, null, order, limit));
    	    	items = new ArrayList<T>();
    		}
    } finally {
    		// The cursor is closed in finally even if createFromCursor throws.
    		if (query != null)
    			query.close();
    }
      
    return items;
  }
  
  public T[] query(SQLiteDatabase db, String select,
      String where, String[] args, String order, String limit) {

    List<T> items = queryAsList(db, select, where, args, order, limit);
    
    @SuppressWarnings("unchecked")
	T[] tArray = items.toArray((T[])Array.newInstance(cls, items.size()));
      
    return tArray;
  }

  public T query(SQLiteDatabase db, long id) {
	  String selection = Table._ID + " = ?"; 
	  String[] selectionArgs = {Long.toString(id)};
	  T[] result = query(db, null, selection, selectionArgs, null, null);
    // Returns the first matching row, or null when nothing matches.
    return (result.length != 0 ? result[0] : null);
  }
  
  public T query(SQLiteDatabase db, String fieldname, String value) {
	  String select = null;
	  // fieldname is used directly as the column name, not mapped through any sqlName.
	  String selection = new StringBuilder(String.valueOf(fieldname)).append(" = ?").toString();
      String[] selectionArgs = {value};
      // Sorting by _ID descending means that when several rows match, the one with the highest id
      // is returned.
      String orderBy = Table._ID + " DESC";
      String limit = null;
      T[] result = query(db, select, selection, selectionArgs, orderBy, limit);
    return (result.length != 0 ? result[0] : null);
  }
  
  public int delete(SQLiteDatabase db, String where, String[] args) {
	    // Returns the number of rows deleted; zero is logged as a warning with the arguments
	    // filled in.
	    int rows = db.delete(this.name, where, args);
	    if(rows == 0)
	      JBLog.w("TABLE "+this.name, "Failed DELETE * FROM "+this.name+" WHERE "+String.format(String.valueOf(where).replace("?", "%s"), (Object[])args));
	    return rows;
	  }
  
  public int delete(SQLiteDatabase db, long id) {
	  String where = Table._ID + " = ?";
	  String[] args = {Long.toString(id)};
	  return delete(db, where, args);
  }
  
  public int delete(SQLiteDatabase db, String xid) {
	  // Matches on a column literally named xid.
	  String where = "xid = ? ";
	  String[] args = {xid};
	  return delete(db, where, args);
  }
  
  public boolean addColumn(SQLiteDatabase db, String fieldname, String defaultValue){
      boolean success = true;
	  
	  for (DatabaseFieldMeta f : fields) {
		  if(f.name.equals(fieldname)){
			  // The default value is spliced in as raw SQL text, so a string default must carry
			  // its own quotes, such as 'none'. Errors from execSQL propagate, and false means no
			  // field had that name.
			  String cmd = String.format("ALTER TABLE %s ADD COLUMN %s %s DEFAULT %s", 
	        				this.name, f.sqlName, f.sqlType, defaultValue);
			  JBLog.i("TABLE "+this.name, cmd);
				db.execSQL(cmd);
			  return success;
		  }
	  }
	  success = false;
	  return success;
  }
  
  public boolean addColumn(SQLiteDatabase db, String fieldname){
      boolean success = true;
	  
	  for (DatabaseFieldMeta f : fields) {
		  if(f.name.equals(fieldname)){
			  // Without a DEFAULT clause, existing rows get NULL in the new column.
			  String cmd = String.format("ALTER TABLE %s ADD COLUMN %s %s", 
	        				this.name, f.sqlName, f.sqlType);
			  JBLog.i("TABLE "+this.name, cmd);
				db.execSQL(cmd);
			  return success;
		  }
	  }
	  success = false;
	  return success;
  }
}
