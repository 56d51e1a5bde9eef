/* Stand-in for SQLCipher's Cursor: the platform cursor. */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {}
