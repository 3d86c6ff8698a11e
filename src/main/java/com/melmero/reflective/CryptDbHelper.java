/*
 * Opens the current user's encrypted SQLite database through the SQLCipher helper and builds or
 * migrates its chat schema. SQL_SCRIPTS is an ordered list in which entry i brings the schema to
 * version i + 1, and its length is the database version passed to the helper. onCreate runs every
 * entry, and onUpgrade runs only the entries past the stored version. execScript runs one entry's
 * statements and then, for versions 4 and 6, fills the new columns from existing rows.
 */
package com.melmero.reflective;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Locale;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public class CryptDbHelper extends SQLiteOpenHelper
{
    /**
     * Entries must only be appended: existing databases replay just the indexes from their stored
     * version onward, so editing or reordering an earlier entry would leave them with a different
     * schema than newly created ones.
     */
    private static final String[][] SQL_SCRIPTS =
    {
        new String[]
        {
            "create table chat (" +
            "id char(32) primary key, " +
            "user_id int, " +
            "type int, " +
            "info text, " +
            "status int, " +
            "created_at int)",

            "create index IX_chat_user_id on chat (user_id)",
        },
        new String[]
        {
            "alter table chat add column " +
            "media_type int",

            "update chat set " +
            "media_type = case when info like 'rfl://%' then 1 else 0 end",

            "create index IX_chat_media_type on chat (media_type)"
        },
        new String[]
        {
            "alter table chat add column " +
            "add_info text"
        },
        new String[]
        {
            "alter table chat add column " +
            "chat_id char(32)",

            "create index IX_chat_chat_id on chat (chat_id)"
        },
        new String[]
        {
            "alter table chat add column " +
            "og_checked boolean",

            "alter table chat add column " +
            "og_title varchar(255)",

            "alter table chat add column " +
            "og_description varchar(255)",

            "alter table chat add column " +
            "og_url varchar(255)",

            "alter table chat add column " +
            "og_image varchar(255)",
        },
        new String[]
        {
            "alter table chat add column " +
            "f_media_type int"
        },
        new String[]
        {
            "create table message_part (" +
            "chat_item_id char(32), " +
            "part_index int, " +
            "part_count int, " +
            "created_at int, " +
            "data text, " +
            "primary key (chat_item_id, part_index))"
        },
        new String[]
        {
            "alter table chat add column " +
            "refresh_pending boolean"
        },
        new String[]
        {
            "alter table chat add column " +
            "is_silent boolean",

            "alter table chat add column " +
            "viewed_at int",

            "alter table chat add column " +
            "ttl int"
        }
    };

    public CryptDbHelper(Context context)
    {
        // The file name embeds the signed-in user's id, so each user gets a separate database, and
        // Utils.getUser() must return a user before this helper is built; the value from
        // Utils.getPId() is the key used to open it.
        super(context, String.format(Locale.US, "reflective_c_%d.db", Utils.getUser().id),
            Utils.getPId(), null, SQL_SCRIPTS.length, 0, null, new SQLiteDatabaseHook()
            {
                @Override
                public void preKey(SQLiteConnection connection)
                {
                    // preKey runs on each connection before the key is applied, so this
                    // compatibility setting is already in place when the database is decrypted.
                    connection.execute("PRAGMA cipher_default_compatibility = 3", new Object[] {}, null);
                }

                @Override
                public void postKey(SQLiteConnection connection)
                {
                }
            }, false);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        for (int i = 0; i < SQL_SCRIPTS.length; i++)
        {
            execScript(db, i);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // oldVersion equals the number of scripts already applied, so it is also the index of the
        // first missing one; going from 5 to 9 runs indexes 5 through 8.
        for (int i = oldVersion; i < newVersion; i++)
        {
            execScript(db, i);
        }
    }

    private void execScript(SQLiteDatabase db, int i)
    {
        String[] commands = SQL_SCRIPTS[i];
        // Scripts are indexed from 0 but versions from 1, so index 3 is version 4.
        int version = i + 1;

        for (String command: commands)
        {
            db.execSQL(command);
        }

        // The backfills run after the version's statements because they write to the column that
        // script has just added.
        if (version == 4)
        {
            Cursor cursor = db.query("chat", new String[]{ "id", "user_id" }, null, null,
                null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                int idIndex = cursor.getColumnIndex("id");
                int userIdIndex = cursor.getColumnIndex("user_id");

                do
                {
                    ContentValues values = new ContentValues();
                    // Each existing row gets a chat_id derived from its user_id by
                    // Chat.userIdToChatId, as that method behaves at upgrade time.
                    values.put("chat_id", Chat.userIdToChatId(cursor.getInt(userIdIndex)));
                    db.update("chat", values, "id = ?", new String[] { cursor.getString(idIndex) });
                }
                while (cursor.moveToNext());
            }

            if (cursor != null)
            {
                cursor.close();
            }
        }
        else if (version == 6)
        {
            // Only rows with media_type 1, which the version 2 script set from the info prefix,
            // get an f_media_type; all other rows keep null in the new column.
            Cursor cursor = db.query("chat", new String[]{ "id", "info", "add_info" }, "media_type = ?",
                new String[]{ Integer.toString(1) }, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                int idIndex = cursor.getColumnIndex("id");
                int infoIndex = cursor.getColumnIndex("info");
                int addInfoIndex = cursor.getColumnIndex("add_info");

                do
                {
                    String info = cursor.getString(infoIndex);
                    String addInfo = cursor.getString(addInfoIndex);
                    int mediaType = AppUri.getMediaType(info);

                    // When the info value yields media type 3, the type is taken from add_info
                    // instead.
                    if (mediaType == 3)
                    {
                        mediaType = UriUtils.getMediaType(addInfo);
                    }

                    ContentValues values = new ContentValues();
                    values.put("f_media_type", mediaType);
                    db.update("chat", values, "id = ?", new String[] { cursor.getString(idIndex) });
                }
                while (cursor.moveToNext());
            }

            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}
