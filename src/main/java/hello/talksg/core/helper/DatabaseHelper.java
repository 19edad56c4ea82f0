/*
 * Opens and manages a SQLCipher-encrypted database through ORMLite, creating the entity tables on
 * a fresh install and migrating older schemas on upgrade. onUpgrade compares the stored schema
 * version with DATABASE_VERSION and runs, in ascending order, every migration block whose
 * threshold is above the old version, so a database several versions behind replays each missed
 * step. The getters create one DAO per entity on first use and keep it in a field, and close()
 * clears those fields so later calls build new DAOs. The database password comes from getKey(),
 * which the constructor and the readable/writable overrides both pass in.
 */
package hello.talksg.core.helper;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.sqlcipher.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.ColorMap;
import hello.talksg.entity.dao.ContactEntry;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.ConversationThread;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.dao.VoteOption;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.entity.dao.enterprise.EnAlias;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnContactEntryLink;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnFavRecipRole;
import hello.talksg.entity.dao.enterprise.EnFavouriteRecipient;
import hello.talksg.entity.dao.enterprise.EnFilter;
import hello.talksg.entity.dao.enterprise.EnGCLink;
import hello.talksg.entity.dao.enterprise.EnGGLink;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnPendingProcess;
import hello.talksg.entity.dao.enterprise.EnRole;
import hello.talksg.entity.dao.enterprise.EnSpinOffChatMapping;
import hello.talksg.entity.dao.enterprise.EnSubRequest;
import hello.talksg.entity.dao.enterprise.EnThreadDeleteHistory;
import hello.talksg.entity.dao.enterprise.EnTopGroup;
import hello.talksg.entity.dao.enterprise.EnVoteOption;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContact;
import hello.talksg.entity.message.enterprise.EnPendingProcessExtraInfo;
import hello.talksg.util.EncryptionUtil;
import hello.talksg.util.TalkSGUtil;

import java.io.InputStream;
import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

import org.androidannotations.annotations.EBean;

/**
 * Singleton scope makes AndroidAnnotations hand the same helper to every injection point, so all
 * callers share the cached DAOs and the single open connection.
 */
@EBean(scope = EBean.Scope.Singleton)
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * File name of the encrypted database opened by the constructor.
     */
    public static final String DATABASE_NAME = "entalksg.db";
    public static final String ORIGIN_NAME = "talksg.db";
    /**
     * Seed string for getKey(); the password is derived from it, not the string itself.
     */
    public static final String KEY = "DATABASE_KEY_PLACEHOLDER";

    /**
     * Stored schema version; must equal the highest threshold checked in onUpgrade, so adding a
     * migration means raising this and adding a matching if block at the end of the chain.
     */
    private static final int DATABASE_VERSION = 2150;

    private Context context;

    /**
     * Each DAO field starts null, is filled by its getter on first use and is reset to null in
     * close().
     */
    private Dao<ConversationThread, String> threadDao;
    private Dao<ConversationMessage, String> messageDao;
    private Dao<Contact, Long> contactDao;
    private Dao<ContactEntry, Long> contactEntryDao;
    private Dao<VoteThread, String> voteThreadDao;
    private Dao<VoteOption, Long> voteOptionDao;

    // Enterprise
    private Dao<EnNameSpace, String> enNsDao;
    private Dao<EnContact, Long> enContactDao;
    private Dao<EnGroup, Long> enGroupDao;
    private Dao<EnGCLink, Long> enGCLinkDao;
    private Dao<EnGGLink, Long> enGGLinkDao;
    private Dao<EnRole, Long> enRoleDao;
    private Dao<EnTopGroup, Long> enTopGroupDao;
    private Dao<EnFilter, Long> enFilterDao;
    private Dao<EnterpriseLinkedContact, Long> enLinkedContactDao;
    private Dao<EnFavouriteRecipient, Long> enFavouriteRecipientDao;
    private Dao<EnFavRecipRole, Long> enFavRecipRolesDao;
    private Dao<EnAlias, Long> enAliasDao;
    private Dao<EnConversationThread, String> enCThreadDao;
    private Dao<EnVoteThread, String> enVoteThreadDao;
    private Dao<EnVoteOption, Long> enVoteOptionDao;
    private Dao<EnContactEntryLink, Long> enContactEntryLinkDao;
    private Dao<EnThreadDeleteHistory, String> enThreadDeleteHistoryDao;
    private Dao<User, Long> userDao;
    private Dao<EnSpinOffChatMapping, String> enSpinOffChatDao;
    private Dao<EnSubRequest, Long> enSubRequestDao;

    private Dao<ColorMap, Integer> colorMapDao;

    private Dao<EnPendingProcess, Long> enPendingProcessDao;
    private Dao<EnPendingProcessExtraInfo, Long> enPendingProcessExtraInfoDao;

    /**
     * Passes no cursor factory, no table-config stream and the derived key as the SQLCipher
     * password, so the same key must be produced on every run or the existing file cannot be
     * opened.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, (InputStream) null, getKey());
        TalkSGUtil.i("DatabaseHelper created.");
    }

    /**
     * Called by the open helper only when the database file has no schema yet, and again from
     * onUpgrade after very old databases are wiped.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TalkSGUtil.i("onCreate");
            // createTableIfNotExists rather than createTable lets this run after a partial drop
            // without failing on tables that still exist.
            TableUtils.createTableIfNotExists(connectionSource, ConversationThread.class);
            TableUtils.createTableIfNotExists(connectionSource, ConversationMessage.class);
            TableUtils.createTableIfNotExists(connectionSource, Contact.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactEntry.class);
            TableUtils.createTableIfNotExists(connectionSource, VoteThread.class);
            TableUtils.createTableIfNotExists(connectionSource, VoteOption.class);
            // En
            TableUtils.createTableIfNotExists(connectionSource, EnNameSpace.class);
            TableUtils.createTableIfNotExists(connectionSource, EnContact.class);
            TableUtils.createTableIfNotExists(connectionSource, EnGroup.class);
            TableUtils.createTableIfNotExists(connectionSource, EnGCLink.class);
            TableUtils.createTableIfNotExists(connectionSource, EnGGLink.class);
            TableUtils.createTableIfNotExists(connectionSource, EnRole.class);
            TableUtils.createTableIfNotExists(connectionSource, EnTopGroup.class);
            TableUtils.createTableIfNotExists(connectionSource, EnFilter.class);
            TableUtils.createTableIfNotExists(connectionSource, EnterpriseLinkedContact.class);
            TableUtils.createTableIfNotExists(connectionSource, EnConversationThread.class);
            TableUtils.createTableIfNotExists(connectionSource, EnVoteThread.class);
            TableUtils.createTableIfNotExists(connectionSource, EnVoteOption.class);
            TableUtils.createTableIfNotExists(connectionSource, EnContactEntryLink.class);
            TableUtils.createTableIfNotExists(connectionSource, EnAlias.class);
            TableUtils.createTableIfNotExists(connectionSource, EnFavouriteRecipient.class);
            TableUtils.createTableIfNotExists(connectionSource, EnFavRecipRole.class);
            TableUtils.createTableIfNotExists(connectionSource, EnSpinOffChatMapping.class);
            TableUtils.createTableIfNotExists(connectionSource, User.class);
            TableUtils.createTableIfNotExists(connectionSource, EnThreadDeleteHistory.class);
            TableUtils.createTableIfNotExists(connectionSource, ColorMap.class);
            TableUtils.createTableIfNotExists(connectionSource, EnSubRequest.class);
            TableUtils.createTableIfNotExists(connectionSource, EnPendingProcess.class);
            TableUtils.createTableIfNotExists(connectionSource, EnPendingProcessExtraInfo.class);
        } catch (SQLException e) {
            // A failure is only logged, so tables created before the failing one remain and later
            // ones are missing; the helper still finishes opening.
            TalkSGUtil.e("Can't create database", e);
        }
    }

    /**
     * Runs once when the stored version is below DATABASE_VERSION. Example: from 1550, the 1400,
     * 1500 and 1520 blocks are skipped, upgradeTo1560 and upgradeTo1570 run (1550 is at least
     * 1540), then every block from 1580 through 2150 runs in order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        TalkSGUtil.i("onUpgrade");
        // Schemas older than 131 are not migrated; their data is discarded and the schema rebuilt,
        // and none of the versioned steps below run for them.
        if (oldVersion < 131) {
            // Wipe out the old version first
            dropAllTables(connectionSource);

            // Rebuilds the dropped tables; tables that dropAllTables does not touch are skipped by
            // createTableIfNotExists and keep their rows.
            onCreate(database, connectionSource);

        } else {
            // Each statement sits in its own try so that one failure, such as a column that
            // already exists, is logged and the remaining columns are still added.
            if (oldVersion < 1400) {
                try {
                    // SQLite adds one column per ALTER TABLE, hence a separate statement for each
                    // new column.
                    getEnterpriseNameSpaceDao().executeRaw("ALTER TABLE `en_namespace` ADD COLUMN sticky BOOLEAN;");
                } catch (SQLException e) {
                    TalkSGUtil.e("Can't upgrade database", e);
                }
                try {
                    getEnterpriseNameSpaceDao().executeRaw("ALTER TABLE `en_namespace` ADD COLUMN persist BOOLEAN;");
                } catch (SQLException e) {
                    TalkSGUtil.e("Can't upgrade database", e);
                }

                try {
                    // An update with no WHERE clause sets these values on every existing row,
                    // giving rows that predate the new columns false instead of NULL.
                    UpdateBuilder<EnNameSpace, String> builder = getEnterpriseNameSpaceDao().updateBuilder();
                    builder.updateColumnValue("sticky", false);
                    builder.updateColumnValue("persist", false);
                    getEnterpriseNameSpaceDao().update(builder.prepare());
                } catch (SQLException e) {
                    TalkSGUtil.e("Can't upgrade database", e);
                }

                try {
                    getEnterpriseConversationThreadDao().executeRaw("ALTER TABLE `en_conversation_thread` ADD COLUMN sticky INTEGER;");
                } catch (SQLException e) {
                    TalkSGUtil.e("Can't upgrade database", e);
                }
                try {
                    getEnterpriseConversationThreadDao().executeRaw("ALTER TABLE `en_conversation_thread` ADD COLUMN sticky_expire LONG;");
                } catch (SQLException e) {
                    TalkSGUtil.e("Can't upgrade database", e);
                }
                try {
                    getEnterpriseConversationThreadDao().executeRaw("ALTER TABLE `en_conversation_thread` ADD COLUMN persistent_expire LONG;");
                } catch (SQLException e) {
                    TalkSGUtil.e("Can't upgrade database", e);
                }
                try {
                    getEnterpriseConversationThreadDao().executeRaw("ALTER TABLE `en_conversation_thread` ADD COLUMN mute_until LONG;");
                } catch (SQLException e) {
                    TalkSGUtil.e("Can't upgrade database", e);
                }
                try {
                    getEnterpriseConversationThreadDao().executeRaw("ALTER TABLE `en_conversation_thread` ADD COLUMN legacy INTEGER;");
                } catch (SQLException e) {
                    TalkSGUtil.e("Can't upgrade database", e);
                }
                // Backfills all existing thread rows; legacy is set to 1 here, marking threads
                // that existed before this migration, while the other new columns get 0.
                try {
                    UpdateBuilder<EnConversationThread, String> builder = getEnterpriseConversationThreadDao().updateBuilder();
                    builder.updateColumnValue("sticky", 0);
                    builder.updateColumnValue("sticky_expire", 0L);
                    builder.updateColumnValue("persistent_expire", 0);
                    builder.updateColumnValue("mute_until", 0L);
                    builder.updateColumnValue("legacy", 1);
                    getEnterpriseConversationThreadDao().update(builder.prepare());
                } catch (SQLException e) {
                    TalkSGUtil.e("Can't upgrade database", e);
                }
                try {
                    // IF NOT EXISTS makes rerunning this statement harmless.
                    getEnterpriseConversationThreadDao().executeRaw("CREATE INDEX IF NOT EXISTS `en_conversation_thread_sticky_idx` ON `en_conversation_thread` ( `sticky` );");
                } catch (SQLException e) {
                    TalkSGUtil.e("Can't upgrade database", e);
                }
            }

            if (oldVersion < 1500) {
                upgradeTo1500();
            }

            if (oldVersion < 1520) {
                upgradeTo1520();
            }

            // upgradeTo1570 runs only for databases between 1540 and 1559; one that starts below
            // 1540 gets upgradeTo1560 alone.
            if (oldVersion < 1560) {
                upgradeTo1560();
                if (oldVersion >= 1540) {
                    upgradeTo1570();
                }
            }

            if (oldVersion < 1580) {
                upgradeTo1580();
            }

            if (oldVersion < 1590) {
                upgradeTo1590();
            }

            if (oldVersion < 1600) {
                upgradeTo1600();
            }

            if (oldVersion < 1700) {
                upgradeTo1700();
            }

            if (oldVersion < 1800) {
                upgradeTo1800();
            }

            if (oldVersion < 1900) {
                upgradeTo1900();
            }
            if (oldVersion < 2000) {
                upgradeTo2000();
            }

            if (oldVersion < 2100) {
                upgradeTo2100();
            }

            if (oldVersion < 2110) {
                upgradeTo2110();
            }

            if (oldVersion < 2120) {
                upgradeTo2120();
            }

            if (oldVersion < 2130) {
                upgradeTo2130();
            }

            if (oldVersion < 2140) {
                upgradeTo2140();
            }

            // Last threshold; equals DATABASE_VERSION, so a database already at 2150 never reaches
            // onUpgrade.
            if (oldVersion < 2150) {
                upgradeTo2150();
            }
        }
    }

    /**
     * Adds the acknowledgement and message-mode columns, then fills existing rows with false or
     * empty strings; as in the 1400 block, every statement has its own try so one failure does not
     * skip the others.
     */
    private void upgradeTo1500() {
        try {
            getEnterpriseNameSpaceDao().executeRaw("ALTER TABLE `en_namespace` ADD COLUMN force_ack BOOLEAN;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1500", e);
        }

        try {
            UpdateBuilder<EnNameSpace, String> builder = getEnterpriseNameSpaceDao().updateBuilder();
            builder.updateColumnValue("force_ack", false);
            getEnterpriseNameSpaceDao().update(builder.prepare());
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1500", e);
        }

        try {
            getEnterpriseConversationThreadDao().executeRaw("ALTER TABLE `en_conversation_thread` ADD COLUMN msg_mode String;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1500", e);
        }

        try {
            getEnterpriseConversationThreadDao().executeRaw("ALTER TABLE `en_conversation_thread` ADD COLUMN msg_mode_url String;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1500", e);
        }

        try {
            UpdateBuilder<EnConversationThread, String> builder = getEnterpriseConversationThreadDao().updateBuilder();
            // Existing threads get an empty string rather than NULL for both mode columns.
            builder.updateColumnValue("msg_mode", "");
            builder.updateColumnValue("msg_mode_url", "");
            getEnterpriseConversationThreadDao().update(builder.prepare());
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1500", e);
        }


        try {
            // raw SQL names its table itself; the DAO used here only supplies the connection it
            // runs on.
            getMessageDao().executeRaw("ALTER TABLE `ts_conversation_message` ADD COLUMN acked BOOLEAN;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1500", e);
        }

        try {
            UpdateBuilder<ConversationMessage, String> builder = getMessageDao().updateBuilder();
            builder.updateColumnValue("acked", false);
            getMessageDao().update(builder.prepare());
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1500", e);
        }

    }

    /**
     * Adds mute_until and zeroes it on every thread row; runs for every database older than 1520,
     * including those that already went through the 1400 block.
     */
    private void upgradeTo1520() {
        try {
            getEnterpriseConversationThreadDao().executeRaw("ALTER TABLE `en_conversation_thread` ADD COLUMN mute_until LONG;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1520", e);
        }

        try {
            UpdateBuilder<EnConversationThread, String> builder = getEnterpriseConversationThreadDao().updateBuilder();
            builder.updateColumnValue("mute_until", 0L);
            getEnterpriseConversationThreadDao().update(builder.prepare());
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1520", e);
        }
    }

    /**
     * All steps share one try, so the first failing statement stops the rest; for example, if
     * maxSelec already exists, hideResults and spin_off_chat are not added.
     */
    private void upgradeTo1560() {
        try {
            // New tables are created with createTableIfNotExists so databases that already have
            // them are unaffected.
            TableUtils.createTableIfNotExists(connectionSource, EnAlias.class);

            TableUtils.createTableIfNotExists(connectionSource, EnFavouriteRecipient.class);
            TableUtils.createTableIfNotExists(connectionSource, EnFavRecipRole.class);

            TableUtils.createTableIfNotExists(connectionSource, EnSpinOffChatMapping.class);

            getEnterpriseVoteThreadDao().executeRaw("ALTER TABLE `ts_en_vote_thread` ADD COLUMN maxSelec INTEGER;");
            getEnterpriseVoteThreadDao().executeRaw("ALTER TABLE `ts_en_vote_thread` ADD COLUMN hideResults INTEGER;");

            getEnterpriseConversationThreadDao().executeRaw("ALTER TABLE `en_conversation_thread` ADD COLUMN spin_off_chat BOOLEAN;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1560", e);
        }
    }

    /**
     * Removes a column from contact_entry; any failure, including SQLite builds without DROP
     * COLUMN support, is logged and the upgrade continues.
     */
    private void upgradeTo1570() {
        try {
            getContactEntryDao().executeRaw("ALTER TABLE `contact_entry` DROP COLUMN export_email;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1570", e);
        }
    }

    /**
     * Adds a text column to the enterprise thread table; existing rows get NULL since no default
     * is given.
     */
    private void upgradeTo1580() {
        try {
            getEnterpriseConversationThreadDao().executeRaw("ALTER TABLE `en_conversation_thread` ADD COLUMN earliest_msg_create_time String;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1580", e);
        }
    }


    /**
     * Creates the thread delete history table, then adds a deleted flag to the message table with
     * default 0 so existing messages count as not deleted; the statement is issued through the
     * enterprise thread DAO but names its own table.
     */
    private void upgradeTo1590() {
        try {
            TableUtils.createTableIfNotExists(connectionSource, EnThreadDeleteHistory.class);
            // If table creation throws, this column is not added, since both share one try.
            getEnterpriseConversationThreadDao().executeRaw("ALTER TABLE `ts_conversation_message` ADD COLUMN deleted BOOLEAN DEFAULT 0;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1590", e);
        }
    }

    /**
     * Adds SMS reminder columns to threads and namespaces and creates the user table; one try
     * covers all three, so a failure skips the steps after it.
     */
    private void upgradeTo1600() {
        try {
            getEnterpriseConversationThreadDao().executeRaw("ALTER TABLE `en_conversation_thread` ADD COLUMN sms_reminder String DEFAULT NULL;");
            getEnterpriseNameSpaceDao().executeRaw("ALTER TABLE `en_namespace` ADD COLUMN sms_reminder BOOLEAN DEFAULT 'false';");
            TableUtils.createTableIfNotExists(connectionSource, User.class);
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1600", e);
        }
    }

    /**
     * Adds the sent flag to messages; existing rows take the column default.
     */
    private void upgradeTo1700() {
        try {
            getMessageDao().executeRaw("ALTER TABLE `ts_conversation_message` ADD COLUMN sent_status BOOLEAN DEFAULT 'false';");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1700", e);
        }
    }

    /**
     * Adds a read status text column; existing messages get NULL.
     */
    private void upgradeTo1800() {
        try {
            getMessageDao().executeRaw("ALTER TABLE `ts_conversation_message` ADD COLUMN read_status String DEFAULT NULL;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1800", e);
        }
    }

    /**
     * Creates the color mapping table on databases older than 1900.
     */
    private void upgradeTo1900() {
        try {
            TableUtils.createTableIfNotExists(connectionSource, ColorMap.class);
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo1900", e);
        }
    }

    /**
     * Adds last_conv_updated to the enterprise thread table, whose name is given in the SQL even
     * though the message DAO issues it.
     */
    private void upgradeTo2000() {
        try {
            getMessageDao().executeRaw("ALTER TABLE `en_conversation_thread` ADD COLUMN last_conv_updated DATETIME DEFAULT NULL;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database upgradeTo2000", e);
        }
    }

    /**
     * Adds a name column to group-contact links and a my_group flag to groups, then creates the
     * subscription request and pending process tables; a failing ALTER skips the table creation
     * after it.
     */
    private void upgradeTo2100() {
        try {
            getEnterpriseGCLinkDao().executeRaw("ALTER TABLE `en_gc_link` ADD COLUMN lname String DEFAULT NULL;");
            getEnterpriseGroupDao().executeRaw("ALTER TABLE `en_group` ADD COLUMN my_group BOOLEAN DEFAULT 'false';");
            TableUtils.createTableIfNotExists(connectionSource, EnSubRequest.class);
            TableUtils.createTableIfNotExists(connectionSource, EnPendingProcess.class);
            TableUtils.createTableIfNotExists(connectionSource, EnPendingProcessExtraInfo.class);
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database", e);
        }
    }

    /**
     * Adds the syncing flag to namespaces.
     */
    private void upgradeTo2110() {
        try {
            getEnterpriseNameSpaceDao().executeRaw("ALTER TABLE `en_namespace` ADD COLUMN syncing BOOLEAN DEFAULT 'false';");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database", e);
        }
    }

    /**
     * Adds sync_start to namespaces with default 0 for existing rows.
     */
    private void upgradeTo2120() {
        try {
            getEnterpriseNameSpaceDao().executeRaw("ALTER TABLE `en_namespace` ADD COLUMN sync_start LONG DEFAULT 0;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database", e);
        }
    }

    /**
     * Adds a checksum text column to namespaces; existing rows get NULL.
     */
    private void upgradeTo2130() {
        try {
            getEnterpriseNameSpaceDao().executeRaw("ALTER TABLE `en_namespace` ADD COLUMN checksum String DEFAULT NULL;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database", e);
        }
    }


    /**
     * Adds the try_sent_status flag to messages.
     */
    private void upgradeTo2140() {
        try {
            getMessageDao().executeRaw("ALTER TABLE `ts_conversation_message` ADD COLUMN try_sent_status BOOLEAN DEFAULT 'false';");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database", e);
        }
    }

    /**
     * Adds a BLOB column to the user table; upgradeTo1600 creates that table, so it exists for
     * every database that reached this step.
     */
    private void upgradeTo2150() {
        try {
            getUserDao().executeRaw("ALTER TABLE `user` ADD COLUMN image BLOB;");
        } catch (SQLException e) {
            TalkSGUtil.e("Can't upgrade database", e);
        }
    }

    /**
     * Drops message, thread, contact, vote and the listed enterprise tables; tables outside this
     * list keep their schema and rows.
     */
    public void dropAllTables(ConnectionSource connectionSource) {
        try {
            TalkSGUtil.i("onDropAllTables");
            // The true argument ignores errors so a table that was never created does not abort
            // the drop sequence.
            TableUtils.dropTable(connectionSource, ConversationMessage.class, true);
            TableUtils.dropTable(connectionSource, ConversationThread.class, true);
            TableUtils.dropTable(connectionSource, Contact.class, true);
            TableUtils.dropTable(connectionSource, ContactEntry.class, true);
            TableUtils.dropTable(connectionSource, VoteThread.class, true);
            TableUtils.dropTable(connectionSource, VoteOption.class, true);
            // En
            TableUtils.dropTable(connectionSource, EnNameSpace.class, true);
            TableUtils.dropTable(connectionSource, EnContact.class, true);
            TableUtils.dropTable(connectionSource, EnGroup.class, true);
            TableUtils.dropTable(connectionSource, EnGCLink.class, true);
            TableUtils.dropTable(connectionSource, EnGGLink.class, true);
            TableUtils.dropTable(connectionSource, EnRole.class, true);
            TableUtils.dropTable(connectionSource, EnTopGroup.class, true);
            TableUtils.dropTable(connectionSource, EnFilter.class, true);
            TableUtils.dropTable(connectionSource, EnterpriseLinkedContact.class, true);
            TableUtils.dropTable(connectionSource, EnConversationThread.class, true);
            TableUtils.dropTable(connectionSource, EnVoteThread.class, true);
            TableUtils.dropTable(connectionSource, EnVoteOption.class, true);
            TableUtils.dropTable(connectionSource, EnContactEntryLink.class, true);
        } catch (SQLException e) {
            TalkSGUtil.e("Can't drop databases", e);
            // Unlike the create and upgrade paths, a drop failure is rethrown unchecked, which
            // aborts onUpgrade.
            throw new RuntimeException(e);
        }
    }

    /**
     * Lazily creates the DAO once and reuses it until close() clears the field; the check is not
     * synchronized, so two threads calling first at the same time may each call getDao.
     */
    public Dao<ConversationThread, String> getThreadDao() throws SQLException {
        if (threadDao == null) {
            threadDao = getDao(ConversationThread.class);
        }
        return threadDao;
    }

    public Dao<ConversationMessage, String> getMessageDao() throws SQLException {
        if (messageDao == null) {
            messageDao = getDao(ConversationMessage.class);
        }
        return messageDao;
    }

    public Dao<EnSpinOffChatMapping, String> getEnSpinOffChatDao() throws SQLException {
        if (enSpinOffChatDao == null) {
            enSpinOffChatDao = getDao(EnSpinOffChatMapping.class);
        }
        return enSpinOffChatDao;
    }

    public Dao<Contact, Long> getContactDao() throws SQLException {
        if (contactDao == null) {
            contactDao = getDao(Contact.class);
        }
        return contactDao;
    }

    public Dao<ContactEntry, Long> getContactEntryDao() throws SQLException {
        if (contactEntryDao == null) {
            contactEntryDao = getDao(ContactEntry.class);
        }
        return contactEntryDao;
    }

    public Dao<User, Long> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = getDao(User.class);
        }
        return userDao;
    }

    public Dao<VoteThread, String> getVoteThreadDao() throws SQLException {
        if (voteThreadDao == null) {
            voteThreadDao = getDao(VoteThread.class);
        }
        return voteThreadDao;
    }

    public Dao<VoteOption, Long> getVoteOptionDao() throws SQLException {
        if (voteOptionDao == null) {
            voteOptionDao = getDao(VoteOption.class);
        }
        return voteOptionDao;
    }

    /*
     * Enterprise
     */
    public Dao<EnNameSpace, String> getEnterpriseNameSpaceDao() throws SQLException {
        if (enNsDao == null) {
            enNsDao = getDao(EnNameSpace.class);
        }
        return enNsDao;
    }

    /**
     * Turns on ORMLite's object cache for this DAO, so lookups by id can return the same instance;
     * because the setting is applied only when the DAO is created, close() followed by this getter
     * builds a DAO with an empty cache.
     */
    public Dao<EnContact, Long> getEnterpriseContactDao() throws SQLException {
        if (enContactDao == null) {
            enContactDao = getDao(EnContact.class);
            enContactDao.setObjectCache(true);
        }
        return enContactDao;
    }

    public Dao<EnGroup, Long> getEnterpriseGroupDao() throws SQLException {
        if (enGroupDao == null) {
            enGroupDao = getDao(EnGroup.class);
        }
        return enGroupDao;
    }

    /**
     * Uses the object cache like the contact DAO, so repeated link lookups by id can reuse
     * instances.
     */
    public Dao<EnGCLink, Long> getEnterpriseGCLinkDao() throws SQLException {
        if (enGCLinkDao == null) {
            enGCLinkDao = getDao(EnGCLink.class);
            enGCLinkDao.setObjectCache(true);
        }
        return enGCLinkDao;
    }

    /**
     * Also object-cached; the cache lives as long as this DAO field.
     */
    public Dao<EnGGLink, Long> getEnterpriseGGLinkDao() throws SQLException {
        if (enGGLinkDao == null) {
            enGGLinkDao = getDao(EnGGLink.class);
            enGGLinkDao.setObjectCache(true);
        }
        return enGGLinkDao;
    }

    public Dao<EnRole, Long> getEnterpriseRoleDao() throws SQLException {
        if (enRoleDao == null) {
            enRoleDao = getDao(EnRole.class);
        }
        return enRoleDao;
    }

    public Dao<EnTopGroup, Long> getEnterpriseTopGroupDao() throws SQLException {
        if (enTopGroupDao == null) {
            enTopGroupDao = getDao(EnTopGroup.class);
        }
        return enTopGroupDao;
    }

    public Dao<EnFilter, Long> getEnterpriseFilterDao() throws SQLException {
        if (enFilterDao == null) {
            enFilterDao = getDao(EnFilter.class);
        }
        return enFilterDao;
    }

    public Dao<EnterpriseLinkedContact, Long> getEnterpriseLinkedContactDao() throws SQLException {
        if (enLinkedContactDao == null) {
            enLinkedContactDao = getDao(EnterpriseLinkedContact.class);
        }
        return enLinkedContactDao;
    }

    public Dao<EnFavouriteRecipient, Long> getEnterpriseFavouriteRecipientDao() throws SQLException {
        if (enFavouriteRecipientDao == null) {
            enFavouriteRecipientDao = getDao(EnFavouriteRecipient.class);
        }
        return enFavouriteRecipientDao;
    }

    public Dao<EnFavRecipRole, Long> getEnterpriseFavRecipRolesDao() throws SQLException {
        if (enFavRecipRolesDao == null) {
            enFavRecipRolesDao = getDao(EnFavRecipRole.class);
        }
        return enFavRecipRolesDao;
    }

    public Dao<EnAlias, Long> getEnterpriseAliasDao() throws SQLException {
        if (enAliasDao == null) {
            enAliasDao = getDao(EnAlias.class);
        }
        return enAliasDao;
    }

    public Dao<EnConversationThread, String> getEnterpriseConversationThreadDao() throws SQLException {
        if (enCThreadDao == null) {
            enCThreadDao = getDao(EnConversationThread.class);
        }
        return enCThreadDao;
    }

    public Dao<EnVoteThread, String> getEnterpriseVoteThreadDao() throws SQLException {
        if (enVoteThreadDao == null) {
            enVoteThreadDao = getDao(EnVoteThread.class);
        }
        return enVoteThreadDao;
    }

    public Dao<EnVoteOption, Long> getEnterpriseVoteOptionDao() throws SQLException {
        if (enVoteOptionDao == null) {
            enVoteOptionDao = getDao(EnVoteOption.class);
        }
        return enVoteOptionDao;
    }

    public Dao<EnContactEntryLink, Long> getEnterpriseContactEntryLinkDao() throws SQLException {
        if (enContactEntryLinkDao == null) {
            enContactEntryLinkDao = getDao(EnContactEntryLink.class);
        }
        return enContactEntryLinkDao;
    }

    /**
     * Same lazy pattern written without braces; only the assignment is guarded by the null check.
     */
    public Dao<EnThreadDeleteHistory, String> getEnThreadDeleteHistoryDao() throws SQLException {
        if (enThreadDeleteHistoryDao == null)
            enThreadDeleteHistoryDao = getDao(EnThreadDeleteHistory.class);
        return enThreadDeleteHistoryDao;
    }

    public Dao<EnSubRequest, Long> getEnSubRequestDao() throws SQLException {
        if (enSubRequestDao == null)
            enSubRequestDao = getDao(EnSubRequest.class);
        return enSubRequestDao;
    }

    public Dao<EnPendingProcess, Long> getEnPendingProcessDao() throws SQLException {
        if (enPendingProcessDao == null)
            enPendingProcessDao = getDao(EnPendingProcess.class);
        return enPendingProcessDao;
    }

    public Dao<EnPendingProcessExtraInfo, Long> getEnPendingProcessExtraInfoDao() throws SQLException {
        if (enPendingProcessExtraInfoDao == null)
            enPendingProcessExtraInfoDao = getDao(EnPendingProcessExtraInfo.class);
        return enPendingProcessExtraInfoDao;
    }

    public Dao<ColorMap, Integer> getColorMapDao() throws SQLException {
        if (colorMapDao == null)
            colorMapDao = getDao(ColorMap.class);
        return colorMapDao;
    }


    /**
     * Drops and recreates only the Contact table, discarding all stored contacts; a failure is
     * rethrown unchecked, and if createTable fails after the drop, the table is left missing.
     */
    public void recreateContactDb() {
        try {
            TalkSGUtil.i("drop contact database");
            TableUtils.dropTable(connectionSource, Contact.class, true);
            TalkSGUtil.i("create contact database");
            // createTable, not createTableIfNotExists, because the table was just dropped.
            TableUtils.createTable(connectionSource, Contact.class);
        } catch (SQLException e) {
            TalkSGUtil.e("Can't drop and create contact databases", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Synchronized like the parent close(); clearing the DAO fields forces each getter to call
     * getDao again after the helper is reused.
     */
    @Override
    public synchronized void close() {
        // The ORMLite connection source is closed first, then the cached DAOs built on it are
        // dropped.
        super.close();
        threadDao = null;
        messageDao = null;
        contactDao = null;
        contactEntryDao = null;
        userDao = null;
        voteThreadDao = null;
        voteOptionDao = null;

        enSpinOffChatDao = null;

        enNsDao = null;
        enContactDao = null;
        enGroupDao = null;
        enGCLinkDao = null;
        enGGLinkDao = null;
        enRoleDao = null;
        enTopGroupDao = null;
        enFilterDao = null;
        enLinkedContactDao = null;
        enFavouriteRecipientDao = null;
        enFavRecipRolesDao = null;
        enAliasDao = null;

        enCThreadDao = null;
        enVoteThreadDao = null;
        enVoteOptionDao = null;

        enContactEntryLinkDao = null;
        enThreadDeleteHistoryDao = null;

        enSubRequestDao = null;
        colorMapDao = null;

        enPendingProcessDao = null;
        enPendingProcessExtraInfoDao = null;

        // These calls go through the overrides below, so each supplies the derived key when the
        // database is fetched.
        if (getReadableDatabase() != null) {
            getReadableDatabase().close();
        }
        if (getWritableDatabase() != null) {
            getWritableDatabase().close();
        }

        TalkSGUtil.i("DBHelper closed.");
    }

    /**
     * Overrides the keyless form so any caller reaches the encrypted database with the same
     * password as the constructor.
     */
    public SQLiteDatabase getReadableDatabase() {
        return getReadableDatabase(getKey());
    }

    /**
     * Same as the readable form, but for write access; it also needs the key from getKey().
     */
    public SQLiteDatabase getWritableDatabase() {
        return getWritableDatabase(getKey());
    }

    /**
     * Deterministic: the password is characters 3 through 8 of EncryptionUtil.getMD5(KEY), six
     * characters in all, and it is identical on every call and every run for the same KEY.
     */
    public static String getKey() {
        // substring(3, 9) throws if the digest string is shorter than 9 characters.
        return EncryptionUtil.getMD5(KEY).substring(3, 9);
    }
}
