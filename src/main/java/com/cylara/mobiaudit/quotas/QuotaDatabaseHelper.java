/*
 * Keeps a local, SQLCipher-encrypted store of quota structures, cells, targets, progress counts
 * and survey completions recorded on the device. It answers progress queries that add locally
 * recorded, not yet synced rows on top of the server counts. The constructor opens one writable
 * handle, and every public method works through it. Schema creation and upgrades run through the
 * SQLiteOpenHelper callbacks, which get their own handle. Callers fill tables with the insert
 * methods, usually after the matching clear or delete call, and can wrap a batch in
 * beginTransaction and commitTransaction. Query methods return open cursors that the caller must
 * close, except the few that read a value and close their own cursor.
 */
package com.cylara.mobiaudit.quotas;

import android.content.ContentValues;
import android.content.Context;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellStructure;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompTargetsDef;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompletionTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.LocationGroupTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.ObjectsFullText;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaFamilie;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaSuspendedInstance;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTargetDefnition;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import migration.DatabaseMigration;

public class QuotaDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The one handle opened by the constructor and used by every public read and write below.
     * onCreate and onUpgrade never touch it; they work on the database the helper passes in.
     */
    private final SQLiteDatabase database;


    /**
     * Drops every table that onCreate creates, including the two location-group tables. IF EXISTS
     * lets the script run on an older file in which some of these tables were never created. The
     * whole script goes to rawExecSQL as one string, as onCreate's does. Only onUpgrade calls
     * this, on files below version 7, right before onCreate rebuilds the schema, so all quota data
     * in such a file is discarded.
     */
    private void dropAllTables(SQLiteDatabase db) {
        db.rawExecSQL(
            "DROP TABLE IF EXISTS QuotaSettings;\n"
                + "DROP TABLE IF EXISTS QuotaStructures;\n"
                + "DROP TABLE IF EXISTS QuotaStructureCells;\n"
                + "DROP TABLE IF EXISTS ProtoSurveyFamilies;\n"
                + "DROP TABLE IF EXISTS QuotaStructureCellDefinitions;\n"
                + "DROP TABLE IF EXISTS MystLocations;\n"
                + "DROP TABLE IF EXISTS QuotaTargets;\n"
                + "DROP TABLE IF EXISTS CompletionTargetsStructure;\n"
                + "DROP TABLE IF EXISTS CompletionTargets;\n"
                + "DROP TABLE IF EXISTS QuotaProgress;\n"
                + "DROP TABLE IF EXISTS QuotaMatchesNotSynced;\n"
                + "DROP TABLE IF EXISTS CompletionTargetsLocal;\n"
                + "DROP TABLE IF EXISTS QuotaStructureCellDefinitionsText;\n"
                + "DROP TABLE IF EXISTS HighLevelQuotaLocationTargets;\n"
                + "DROP TABLE IF EXISTS MystLocationsGroups;\n"
                + "DROP TABLE IF EXISTS MystLocationsGroupsTargets;\n"
        );
    }



    /**
     * Opens or creates the encrypted file and keeps the handle for the life of the helper. The
     * file name is dbPath with "quotas" appended directly, with no separator added, so dbPath must
     * already end with one. For example, "/data/x/" gives "/data/x/quotas". Version 13 must match
     * the highest step handled in onUpgrade. If the open fails and no migration applies, the
     * exception leaves the constructor and no helper is created.
     */
    public QuotaDatabaseHelper(Context context, String dbPath, String dbKey) {
        super(context, dbPath + "quotas", null , 13);
        // The SQLCipher library must be loaded before any encrypted database is opened, so this
        // call has to stay ahead of getWritableDatabase.
        BaseApplication.loadSqlCipher(BaseApplication.getAppContext());
        // Goes through the getWritableDatabase override in this class, so the migration fallback
        // also covers the first open. dbKey is the passphrase for the encrypted file.
        database = getWritableDatabase(dbKey);
    }

    /**
     * Repeats exactly the last two CREATE statements of onCreate, so a file upgraded from version
     * 7 ends with the same group tables as a new one. Neither table has a primary key. Inserting
     * the same pair twice stores it twice, and every join through these tables then repeats rows,
     * so the clear methods are meant to empty them before a reload.
     */
    private void createLocationGroupTables(SQLiteDatabase db) {
        db.rawExecSQL(
            "CREATE TABLE IF NOT EXISTS MystLocationsGroups (\n"
                + "    Idx INT NOT NULL,\n"
                + "    LocationID INT NOT NULL\n"
                + "  );\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS MystLocationsGroupsTargets (\n"
                + "    Idx INT NOT NULL,\n"
                + "    TargetId INT NOT NULL,\n"
                + "    Target INT NOT NULL,\n"
                + "    Completes INT NOT NULL\n"
                + "  );\n"
        );
    }



    /**
     * Runs only when the file is new, and again after dropAllTables during an old-version upgrade.
     * It creates the full current schema, ClientID, OrderIdx and OrigCount included, which is why
     * onUpgrade must not run its ALTER steps after calling it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Seeds QuotaSettings with exactly one row whose version is the empty string.
        // setQuotaVersion updates that row, and getQuotaVersion reads it back and turns the empty
        // string into null. The keys fix the duplicate rules the inserts depend on.
        // CompletionTargetsLocal allows one row per instance. QuotaMatchesNotSynced allows one row
        // per instance and cell. The cell-definition key includes the family, so one question and
        // answer may sit in a cell once per family.
        db.rawExecSQL(
            "CREATE TABLE IF NOT EXISTS `QuotaSettings` (\n"
                + "   version VARCHAR(80)\n"
                + ");\n"
                + " INSERT INTO QuotaSettings (version) VALUES ('');\n"
                + "CREATE TABLE IF NOT EXISTS `QuotaStructures` (\n"
                + "  `QuotaStructureID` INT NOT NULL,\n"
                + "  `MystClientID` INT NOT NULL,\n"
                + "  `TypeID` CHAR(1) NOT NULL,\n"
                + "  `IsHigherLevel` BIT NOT NULL DEFAULT 0,\n"
                + "  PRIMARY KEY (`QuotaStructureID`));\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS `QuotaStructureCells` (\n"
                + "  `QuotaStructureCellID` BIGINT NOT NULL,\n"
                + "  `QuotaStructureID` INT NOT NULL,\n"
                + "  `Name` VARCHAR(255) NOT NULL,\n"
                + "  `NameMax` VARCHAR(255) NULL,\n"
                + "  `GroupIndex` TINYINT NOT NULL,\n"
                + "  PRIMARY KEY (QuotaStructureID, `QuotaStructureCellID`));\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS `ProtoSurveyFamilies` (\n"
                + "  ClientID BIGINT NULL,\n"
                + "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n"
                + "  `ProtoSurveyFamilyName` VARCHAR(128) NOT NULL,\n"
                + "   OrderIdx BIGINT  NULL,\n"
                + "  PRIMARY KEY (`ProtoSurveyFamilyID`));\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS `QuotaStructureCellDefinitions` (\n"
                + "  `QuotaStructureID` INT NOT NULL,\n"
                + "  `QuotaStructureCellID` BIGINT NOT NULL,\n"
                + "  `QuestionObjectName` TEXT NOT NULL,\n"
                + "  `AnswerObjectName` VARCHAR(64) NOT NULL,\n"
                + "  `OrderIndex` SMALLINT NOT NULL,\n"
                + "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n"
                + "  `HorizontalIndex` SMALLINT NOT NULL,\n"
                + "  PRIMARY KEY (QuotaStructureID, `QuotaStructureCellID`, `QuestionObjectName`, `AnswerObjectName`, ProtoSurveyFamilyID));\n"
                + "\n"
                + "CREATE INDEX QuotaStructureCellDefinitions_idx ON QuotaStructureCellDefinitions(QuotaStructureID); \n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS `MystLocations` (\n"
                + "  `MystLocationID` BIGINT NOT NULL,\n"
                + "  `MystClientID` INT NOT NULL,\n"
                + "  PRIMARY KEY (`MystLocationID`));\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS `QuotaTargets` (\n"
                + "  `MystLocationID` BIGINT NOT NULL,\n"
                + "  `QuotaStructureCellID` BIGINT NOT NULL,\n"
                + "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n"
                + "  `TargetMin` INT NOT NULL,\n"
                + "  `TargetMax` INT NULL,\n"
                + "  PRIMARY KEY (`MystLocationID`, `QuotaStructureCellID`, `ProtoSurveyFamilyID`));\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS `CompletionTargetsStructure` (\n"
                + "  `TargetID` INT NOT NULL,\n"
                + "  `MystClientID` INT NOT NULL,\n"
                + "  `TargetName` VARCHAR(128) NOT NULL,\n"
                + "  `ProtoSurveyFamilyID` INT NOT NULL,\n"
                + "  PRIMARY KEY (`TargetID`));\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS `CompletionTargets` (\n"
                + "  `MystLocationID` BIGINT NOT NULL,\n"
                + "  `TargetID` INT NOT NULL,\n"
                + "  `Target` INT NOT NULL,\n"
                + "  `CountCompletedMe` INT NOT NULL,\n"
                + "  `CountCompletedOveral` INT NOT NULL,\n"
                + "  `CountCompletesByMeProject` INT NOT NULL,\n"
                + "  PRIMARY KEY (`MystLocationID`, `TargetID`));\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS `QuotaProgress` (\n"
                + "  `MystLocationID` BIGINT NOT NULL,\n"
                + "  `QuotaStructureCellID` BIGINT NOT NULL,\n"
                + "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n"
                + "  `Count` INT NOT NULL,\n"
                + "  `OrigCount` BIGINT NULL, \n"
                + "  PRIMARY KEY (`MystLocationID`, `QuotaStructureCellID`, `ProtoSurveyFamilyID`));\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS `QuotaMatchesNotSynced` (\n"
                + "  `SurveyInstanceTempID` VARCHAR(10) NOT NULL,\n"
                + "  `MystLocationID` BIGINT NOT NULL,\n"
                + "  `QuotaStructureCellID` BIGINT NOT NULL,\n"
                + "  `ProtoSurveyFamilyID` BIGINT NOT NULL,\n"
                + "  `SurveyInstancesCompletionState` CHAR(1) NULL,\n"
                + "  PRIMARY KEY (`SurveyInstanceTempID`, QuotaStructureCellID));\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS `CompletionTargetsLocal` (\n"
                + "  `SurveyInstanceTempID` VARCHAR(10) NOT NULL,\n"
                + "  `MystLocationID` BIGINT NOT NULL,\n"
                + "  `SurveyInstancesCompletionState` CHAR(1) NOT NULL,\n"
                + "  `TargetID` INT NULL,\n"
                + "  PRIMARY KEY (`SurveyInstanceTempID`));\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS `QuotaStructureCellDefinitionsText` (\n"
                + "  `ProtoId` BIGINT NOT NULL,\n"
                + "  `Language` CHAR(2) NOT NULL,\n"
                + "  `Localization` VARCHAR(2) NOT NULL,\n"
                + "  `QuestionName` TEXT NOT NULL,\n"
                + "  `AnswerName` VARCHAR(64) NOT NULL,\n"
                + "  `QuestionText` VARCHAR(2000) NOT NULL,\n"
                + "  `AnswerText` VARCHAR(2000) NOT NULL,\n"
                + "  PRIMARY KEY (ProtoId, `Language`, Localization, QuestionName, AnswerName ));\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS `HighLevelQuotaLocationTargets` (\n"
                + "  `MystLocationID` BIGINT NOT NULL,\n"
                + "  `TargetID` INT NOT NULL,\n"
                + "  `Target` INT NOT NULL,\n"
                + "  PRIMARY KEY (`MystLocationID`, `TargetID`));\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS MystLocationsGroups (\n"
                + "    Idx INT NOT NULL,\n"
                + "    LocationID INT NOT NULL\n"
                + "  );\n"
                + "\n"
                + "CREATE TABLE IF NOT EXISTS MystLocationsGroupsTargets (\n"
                + "    Idx INT NOT NULL,\n"
                + "    TargetId INT NOT NULL,\n"
                + "    Target INT NOT NULL,\n"
                + "    Completes INT NOT NULL\n"
                + "  );\n"
        );
    }

/**
 * Starts a transaction on the shared handle. Inserts made after this stay pending until
 * commitTransaction, or are discarded by endTransactionIfActive.
 */
public void beginTransaction() {
 database.beginTransaction();
}

/**
 * Marks the transaction successful before ending it, so everything written since beginTransaction
 * is kept. If an insert throws first, the caller should use endTransactionIfActive instead, which
 * ends without the success mark and rolls the batch back.
 */
public void commitTransaction() {
    database.setTransactionSuccessful();
    database.endTransaction();
}

    /**
     * The steps are checked in ascending version order and are cumulative, so a database several
     * versions behind gets every step whose condition holds. Below version 7 the rebuild alone
     * brings it up to date.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The rebuild already produces the newest schema, so the early return is required. Without
        // it, the ALTER steps below would try to add columns that onCreate just created, and
        // SQLite rejects a duplicate column name.
        if (oldVersion < 7) {
            dropAllTables(db);
            onCreate(db);
            return;
        }

        // Only a file at exactly version 7 gets the location-group tables here. A file at 7 then
        // also passes all three column checks below and ends with the full schema.
        if(oldVersion == 7 && newVersion > 7) {
            createLocationGroupTables(db);
        }

        // Worked example: a file at version 10 skips the group tables and gets ClientID, OrderIdx
        // and OrigCount added in that order. A file at 12 gets only OrigCount. A file already at
        // 13 never reaches onUpgrade.
        if (oldVersion < 11) {
            addClientIdColumn(db);
        }
        if (oldVersion < 12) {
            addOrderIdxColumn(db);
        }
        if (oldVersion < 13) {
            addOrigCountColumn(db);
        }
    }

    /**
     * Deletes every local completion for all locations at once. These rows are what countInMobi,
     * countInMobiSuspended and the local part of Progress count, so afterwards those queries
     * report only server figures until new completions are recorded.
     */
    public void clearLocalCompletions() {
        database.delete("CompletionTargetsLocal", null, null);
    }

    /**
     * Empties the server completion targets for all locations. The completion queries inner-join
     * this table, so they return no rows until it is reloaded.
     */
    public void clearCompletionTargets() {
        database.delete("CompletionTargets", null, null);
    }

    /**
     * Empties the per-client target definitions. Every completion query, and the cell queries that
     * join CompletionTargetsStructure, return nothing until it is refilled.
     */
    public void clearCompletionTargetsStructure() {
        database.delete("CompletionTargetsStructure", null, null);
    }

    /**
     * Removes all group membership. The higher-level cell queries then find no group for any
     * location, their joined progress comes back null, and queryQuotaProgress in group mode
     * returns no rows, because it inner-joins this table.
     */
    public void clearLocationGroups() {
        database.delete("MystLocationsGroups", null, null);
    }

    /**
     * Empties the per-group targets. queryLocationGroupTargets then returns no rows, and hlTarget
     * and hlCompletes in queryCompletionTargetsByLocation become null.
     */
    public void clearLocationGroupTargets() {
        database.delete("MystLocationsGroupsTargets", null, null);
    }

    /**
     * If the normal open fails and DatabaseMigration reports that the file needs migration, the
     * migrated database is returned in its place. Otherwise the original exception propagates. The
     * constructor goes through this override too.
     */
    @Override
    public SQLiteDatabase getWritableDatabase(String password) {
        // Any exception from the normal open leads to the migration check. What matters is only
        // whether DatabaseMigration.needsMigration says the file needs it, not which exception was
        // thrown.
        try {
            return super.getWritableDatabase(password);
        } catch (Exception e) {
            // opening failed; fall back to migrating the database when possible
            if(DatabaseMigration.needsMigration(getDatabaseName())){
                return DatabaseMigration.migrate(getDatabaseName(), password);
            }
            throw e;
        }
    }
/**
 * Removes every family for all clients. queryCompletionTargetsByLocation and queryCellsByName
 * inner-join ProtoSurveyFamilies, so both return nothing until families are inserted again.
 */
public void clearFamilies() {
database.delete("ProtoSurveyFamilies", null, null);
}

/**
 * Drops all unsynced quota matches, so every CountMobile and CountInMobi figure falls back to zero
 * or null until new matches are inserted.
 */
public void clearMatchesNotSynced() {
database.delete("QuotaMatchesNotSynced", null, null);
}

/**
 * Removes every cell match of one instance, since the key is instance plus cell. The string
 * concatenation turns a null instanceId into the text "null", not a SQL NULL.
 */
public void deleteMatchNotSynced(String instanceId) {
        database.delete("QuotaMatchesNotSynced", "SurveyInstanceTempID = ?", new String[] { "" + instanceId});
}

/**
 * Clears server progress for every location. The progress queries left-join this table, so their
 * cells remain but Count becomes null and CountCompleted becomes zero.
 */
public void clearQuotaProgress() {
database.delete("QuotaProgress", null, null);
}

/**
 * Empties the localized texts. queryStructureCellDefinitions called with a protoId then returns no
 * rows, because it requires a text match.
 */
public void clearCellDefinitionsText() {
database.delete("QuotaStructureCellDefinitionsText", null, null);
}

/**
 * Clears all location targets. Every cell-progress query inner-joins QuotaTargets, so it returns
 * no rows until targets are reloaded.
 */
public void clearQuotaTargets() {
database.delete("QuotaTargets", null, null);
}

/**
 * Ends a pending transaction without marking it successful, so its writes roll back. The
 * inTransaction check makes this a no-op after commitTransaction or when nothing was begun, so it
 * can sit on any cleanup path.
 */
public void endTransactionIfActive() {
    if(database.inTransaction())database.endTransaction();
}

    /**
     * database.insert reports a failed insert, such as a primary-key or NOT NULL violation, by
     * returning -1 rather than throwing. This turns that into a RuntimeException, so a bulk load
     * stops at the first bad row. Every insert method here except recordInstanceCompletion uses
     * it, so reloading a table without clearing it first fails on the first duplicate key.
     */
    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        long id =  database.insert(table, nullColumnHack, values);
        if(id == -1) throw new RuntimeException("There was an exception - go read it in Logcat (facepalm).");
        return id;
    }

    /**
     * With CONFLICT_REPLACE, a row with the same key is deleted and the new one stored, so a
     * repeated key overwrites instead of failing. Any other failure still returns -1 and throws.
     */
    public long insertOrReplace(String table, String nullColumnHack, ContentValues values) {
        long id =  database.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
        if(id == -1) throw new RuntimeException("There was an exception - go read it in Logcat (facepalm).");
        return id;
    }


/**
 * No foreign keys are declared. Removing one structure fully takes this call, deleteCells and
 * deleteStructure with the same id; any one of them alone leaves orphan rows that the joins may
 * still pick up.
 */
public void deleteCellDefinitions(long structureId) {
    database.delete("QuotaStructureCellDefinitions", "QuotaStructureID = ?", new String[] {"" + structureId });
}

    /**
     * Deletes every cell of the structure, whatever its cell id. The key pairs a cell id with its
     * structure id.
     */
    public void deleteCells(long structureId) {
        database.delete("QuotaStructureCells", "QuotaStructureID = ?", new String[] {"" + structureId });
    }

/**
 * Removes only the structure row. isHigherLevel and queryHigherLevelFlag stop seeing it at once.
 */
public void deleteStructure(long structureId) {
    database.delete("QuotaStructures", "QuotaStructureID = ?", new String[] {"" + structureId });
}

    /**
     * Collects every structure id in table order. It returns an empty list when the table is
     * empty, and closes its own cursor.
     */
    public List<Long> getStructureIds() {

        Cursor cursor = database.query("QuotaStructures",
            new String[] { "QuotaStructureID" },
            null,
            null,
            null,
            null,
            null);

        List<Long> retList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {

                long id = cursor.getLong(cursor.getColumnIndex("QuotaStructureID"));
                retList.add(id);
            }
            cursor.close();
        }

        return retList;
    }



    /**
     * The key is proto id, language, localization, question name and answer name, so the same text
     * pair stored twice throws. These rows are read only by queryStructureCellDefinitions when it
     * is given a protoId.
     */
    public void insertCellDefinitionText(ObjectsFullText t) {
        ContentValues cv = new ContentValues();
        cv.put("ProtoId", t.protoId);
        cv.put("Language", t.language);
        cv.put("Localization", t.localization);
        cv.put("QuestionName", t.qustionName);
        cv.put("AnswerName", t.answerName);
        cv.put("QuestionText", t.questionText);
        cv.put("AnswerText", t.answerText);
        insertOrThrow("QuotaStructureCellDefinitionsText", null, cv);
    }

    /**
     * The structure and cell ids come from the arguments, not from def, so the caller ties each
     * definition to its parent cell. OrderIndex and HorizontalIndex are returned by
     * queryStructureCellDefinitions, which sorts by OrderIndex.
     */
    public void insertCellDefinition(long structureId,  long cellId,
        CellDefinition def) {
        ContentValues cv = new ContentValues();
        cv.put("QuotaStructureID", structureId);
        cv.put("QuotaStructureCellID", cellId);
        cv.put("QuestionObjectName", def.questionName);
        cv.put("AnswerObjectName", def.answerName);
        cv.put("OrderIndex", def.orderIndex);
        cv.put("ProtoSurveyFamilyID", def.familyId);
        cv.put("HorizontalIndex", def.horizontalIndex);
        insertOrThrow("QuotaStructureCellDefinitions", null, cv);
    }


    /**
     * The cell keeps Name, NameMax and GroupIndex. queryCellsByName matches a given name against
     * either of the two names, and the progress queries group and sort cells by GroupIndex.
     */
    public void insertCell(long structureId, CellStructure st) {
        ContentValues cv = new ContentValues();
        cv.put("QuotaStructureID", structureId);
        cv.put("QuotaStructureCellID", st.cellId);
        cv.put("Name", st.name);
        cv.put("NameMax", st.nameMax);
        cv.put("GroupIndex", st.groupIndex);
        insertOrThrow("QuotaStructureCells", null, cv);
    }




    /**
     * TypeID is stored as the text of def.type through string concatenation, into a one-character
     * column. isHigherLevel reads IsHigherLevel back and treats only the integer 1 as true.
     */
    public void insertStructure(QuotaDefinition def) {
        ContentValues cv = new ContentValues();
        cv.put("QuotaStructureID", def.id);
        cv.put("MystClientID", def.clientId);
        cv.put("TypeID", "" + def.type);
        cv.put("IsHigherLevel", def.hlq);
        insertOrThrow("QuotaStructures", null, cv);
    }


    /**
     * For one client, family and group index, returns each structure with the distinct Name and
     * NameMax pairs of its cells. The comma join yields one row per matching definition, and the
     * GROUP BY collapses them to one row per pair. A null familyId is bound as the text "null",
     * which equals no integer family id, so the result is empty.
     */
    public Cursor queryStructureGroups(long clientId, Long familyId, long groupIndex) {
        return
            database
                .rawQuery(
                    "SELECT s.QuotaStructureID, sc.Name, sc.NameMax"
                        + "   FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd "
                        + " WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND scd.ProtoSurveyFamilyID=?  AND scd.QuotaStructureCellID=sc.QuotaStructureCellID AND sc.GroupIndex=? "
                        + " GROUP BY  s.QuotaStructureID, sc.GroupIndex, sc.Name,  sc.NameMax "
                        + " ORDER BY s.QuotaStructureID , sc.GroupIndex ",
                    new String[] {
                        ""+clientId,
                        ""+familyId,
                        ""+groupIndex});
    }


    /**
     * Lists the families of one client. Families loaded before the ClientID column existed hold
     * NULL there and never match until they are reloaded.
     */
    public Cursor queryFamilies( long clientId) {
        return
            database
                .rawQuery(
                    " SELECT psf.ProtoSurveyFamilyID, psf.ProtoSurveyFamilyName FROM  ProtoSurveyFamilies psf "
                        + " WHERE psf.ClientID=? ",
                    new String[] {
                        "" + clientId
                    }
                );
    }

    /**
     * Reads only the first row that queryHigherLevelFlag yields. That query has no ORDER BY, so
     * the answer comes from whichever of the client's structures comes first. A client with no
     * structures gives false, which sends queryCellsWithFallback and queryCellProgress to their
     * per-location paths.
     */
    public boolean isHigherLevel(long clientId) {
        Cursor cursor = queryHigherLevelFlag(clientId);
        boolean res = false;
        if (cursor.moveToNext()) {
            res = cursor.getInt(cursor.getColumnIndex("IsHigherLevel")) == 1;
        }
        cursor.close();
        return res;
    }


    /**
     * Like queryStructureGroups, but over every group index, and it also returns TypeID and
     * GroupIndex. Rows are ordered by structure and then by group index, so a caller can cut the
     * result into groups in one pass.
     */
    public Cursor queryStructureTypes(long clientId, long familyId) {
        return
            database
                .rawQuery(
                    "SELECT s.TypeID, s.QuotaStructureID , sc.GroupIndex, sc.Name, sc.NameMax  "
                        + " FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd "
                        + " WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND scd.ProtoSurveyFamilyID=? "
                        + " AND scd.QuotaStructureCellID=sc.QuotaStructureCellID "
                        + " GROUP BY  s.TypeID, s.QuotaStructureID , sc.GroupIndex, sc.Name, "
                        + "sc.NameMax ORDER BY s.QuotaStructureID , sc.GroupIndex ",
                    new String[] {
                        ""+clientId,
                        ""+familyId});
    }

    /**
     * With withLocal, Progress is the server's CountCompletedOveral plus the number of local rows
     * in state 'C' for the same location and target. The left join keeps targets with no local
     * rows, and counting their null ids adds 0. Example: CountCompletedOveral 10, with two 'C'
     * rows and one 'S' row, gives Progress 12. The GROUP BY is needed so each target yields one
     * summed row.
     */
    public Cursor queryCompletionTargetsProgress(long clientId, long locationId, long familyId, boolean withLocal ) {

        String sql = " SELECT ct.target, (ct.CountCompletedOveral + COUNT(SurveyInstanceTempID)) Progress FROM CompletionTargetsStructure cts "
            + " INNER JOIN CompletionTargets ct ON cts.TargetID=ct.TargetID "
            + " LEFT JOIN  CompletionTargetsLocal ctl "
            + "      ON ct.MystLocationID = ctl.MystLocationID AND ct.TargetID = ctl.TargetID AND ctl.SurveyInstancesCompletionState = 'C' "
            + " WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=? "
            + " GROUP BY ct.TargetID, ct.target, ct.CountCompletedOveral ";

        // Without local rows, nothing needs counting, so this query returns the server count
        // directly and has no GROUP BY.
        if (!withLocal) {
            sql = " SELECT ct.Target, ct.CountCompletedOveral Progress FROM CompletionTargetsStructure cts "
                + " INNER JOIN CompletionTargets ct ON cts.TargetID=ct.TargetID  "
                + " WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=? ";
        }

        return
            database
                .rawQuery(
                    sql,
                    new String[] {
                    ""+clientId,
                    ""+locationId,
                    ""+familyId
            });
    }

    /**
     * The key is location plus target. The progress queries read only Target and
     * CountCompletedOveral, while queryCompletionTargetsByLocation returns all three counts.
     */
    public void insertCompletionTarget(CompletionTarget t) {
        ContentValues cv = new ContentValues();
        cv.put("MystLocationID", t.locationId);
        cv.put("TargetID", t.targetId);
        cv.put("Target", t.target);
        cv.put("CountCompletedMe", t.countCompletedMe);
        cv.put("CountCompletedOveral", t.countCompletedOveral);
        cv.put("CountCompletesByMeProject", t.countCompletedByMeProject);
        insertOrThrow("CompletionTargets", null, cv);
    }

    /**
     * Goes through insertOrThrow, so an instance that already has a local row fails here.
     * recordInstanceCompletion replaces that row instead.
     */
    public void insertLocalCompletion(QuotaSuspendedInstance t) {
        ContentValues cv = new ContentValues();
        cv.put("SurveyInstanceTempID", t.instanceId);
        cv.put("MystLocationID", t.mystLocationId);
        cv.put("SurveyInstancesCompletionState", t.state);
        cv.put("TargetID", t.targetId);
        insertOrThrow("CompletionTargetsLocal", null, cv);
    }


    /**
     * Links a target id to one client and family. recordInstanceCompletion uses the first such
     * link it finds to decide which target a completion counts toward.
     */
    public void insertCompletionTargetStructure(CompTargetsDef def) {
        ContentValues cv = new ContentValues();
        cv.put("TargetID", def.id);
        cv.put("MystClientID", def.clientId);
        cv.put("TargetName", def.name);
        cv.put("ProtoSurveyFamilyID", def.familyId);
        insertOrThrow("CompletionTargetsStructure", null, cv);
    }


    /**
     * All locations stored with the same Idx form one group. The higher-level queries join a
     * location to every location that shares its Idx, so a location listed under two Idx values
     * joins both groups.
     */
    public void insertLocationGroup(long idx, long locationId) {
        ContentValues cv = new ContentValues();
        cv.put("Idx", idx);
        cv.put("LocationID", locationId);
        insertOrThrow("MystLocationsGroups", null, cv);
    }

    /**
     * Stores a group's target and its server completes for one target id. Queries find it through
     * Idx and the target's TargetId.
     */
    public void insertLocationGroupTarget(LocationGroupTarget t) {
        ContentValues cv = new ContentValues();
        cv.put("Idx", t.idx);
        cv.put("TargetId", t.targetId);
        cv.put("Target", t.target);
        cv.put("Completes", t.completes);
        insertOrThrow("MystLocationsGroupsTargets", null, cv);
    }

    /**
     * For one client and location, returns each completion target with its family name and three
     * server counts. It adds countInMobi (local 'C' rows), countInMobiSuspended (local 'S' rows),
     * and the group's target and completes as hlTarget and hlCompletes. The local counts are null,
     * not 0, when there are no rows. A location in no group gives null group columns, and a
     * location in several groups gives one row per group. A null familyId returns every family.
     */
    public Cursor queryCompletionTargetsByLocation(long clientId, Long locationId, String familyId ) {

        Cursor cursor;
        if(familyId != null) {
            String sql = " SELECT psf.ProtoSurveyFamilyName, ct.Target, ct.CountCompletedMe, ct.CountCompletedOveral, ct.CountCompletesByMeProject, "
                + " ctlo.countInMobi, ctlo2.countInMobiSuspended, lgt.Target hlTarget, lgt.Completes hlCompletes "
                + " FROM CompletionTargetsStructure cts "
                + "   INNER JOIN  CompletionTargets ct ON cts.TargetID = ct.TargetID "
                + "   INNER JOIN  ProtoSurveyFamilies psf ON cts.ProtoSurveyFamilyID = psf.ProtoSurveyFamilyID "
                + "  LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobi "
                + "               FROM CompletionTargetsLocal ctl "
                + "               WHERE  ctl.MystLocationID= ? AND ctl.SurveyInstancesCompletionState = 'C'  "
                + "  GROUP BY ctl.MystLocationID, ctl.TargetID ) ctlo ON ctlo.TargetID = ct.TargetID AND  ct.MystLocationID = ctlo.MystLocationID "
                + "  LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobiSuspended "
                + "               FROM CompletionTargetsLocal ctl "
                + "               WHERE  ctl.MystLocationID= ?  AND ctl.SurveyInstancesCompletionState = 'S' GROUP BY ctl.MystLocationID, ctl.TargetID) ctlo2 ON ctlo2.TargetID = ct.TargetID AND  ct.MystLocationID = ctlo2.MystLocationID "
                + "  LEFT JOIN MystLocationsGroups lg ON lg.LocationID = ct.MystLocationID "
                + "  LEFT JOIN MystLocationsGroupsTargets lgt ON lg.Idx = lgt.Idx AND lgt.TargetId = ct.TargetID "
                + " WHERE cts.MystClientID = ?  AND ct.MystLocationID = ? ";

            // familyId is a String in this method and is bound as given.
            sql += " AND cts.ProtoSurveyFamilyID = ? ";

            // Ascending order in SQLite puts NULL first, so families without OrderIdx, such as
            // those added before that column existed, come before ordered ones.
            sql += " ORDER BY psf.OrderIdx, psf.ProtoSurveyFamilyName ";

            // The first two placeholders sit inside the local-count subqueries, so locationId is
            // bound twice before clientId. The order of this array must follow the placeholders in
            // the SQL text.
            cursor = database.rawQuery(
                sql,
                new String[]{
                    "" + locationId,
                    "" + locationId,
                    "" + clientId,
                    "" + locationId,
                    "" + familyId,
                }
            );
        } else {
            String sql = " SELECT psf.ProtoSurveyFamilyName, ct.Target, ct.CountCompletedMe, ct.CountCompletedOveral, ct.CountCompletesByMeProject, "
                + " ctlo.countInMobi, ctlo2.countInMobiSuspended, lgt.Target hlTarget, lgt.Completes hlCompletes "
                + " FROM CompletionTargetsStructure cts "
                + "   INNER JOIN  CompletionTargets ct ON cts.TargetID = ct.TargetID "
                + "   INNER JOIN  ProtoSurveyFamilies psf ON cts.ProtoSurveyFamilyID = psf.ProtoSurveyFamilyID "
                + "  LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobi "
                + "               FROM CompletionTargetsLocal ctl "
                + "               WHERE  ctl.MystLocationID= ? AND ctl.SurveyInstancesCompletionState = 'C'  "
                + "  GROUP BY ctl.MystLocationID, ctl.TargetID ) ctlo ON ctlo.TargetID = ct.TargetID AND  ct.MystLocationID = ctlo.MystLocationID "
                + "  LEFT JOIN (SELECT ctl.MystLocationID, ctl.TargetID, COUNT(ctl.SurveyInstanceTempID) countInMobiSuspended "
                + "               FROM CompletionTargetsLocal ctl "
                + "               WHERE  ctl.MystLocationID= ?  AND ctl.SurveyInstancesCompletionState = 'S' GROUP BY ctl.MystLocationID, ctl.TargetID) ctlo2 ON ctlo2.TargetID = ct.TargetID AND  ct.MystLocationID = ctlo2.MystLocationID "
                + "  LEFT JOIN MystLocationsGroups lg ON lg.LocationID = ct.MystLocationID "
                + "  LEFT JOIN MystLocationsGroupsTargets lgt ON lg.Idx = lgt.Idx AND lgt.TargetId = ct.TargetID "
                + " WHERE cts.MystClientID = ?  AND ct.MystLocationID = ? ";

            sql += " ORDER BY psf.OrderIdx, psf.ProtoSurveyFamilyName ";

            cursor = database.rawQuery(
                sql,
                new String[]{
                    "" + locationId,
                    "" + locationId,
                    "" + clientId,
                    "" + locationId,
                }
            );
        }
        return cursor;
    }


    /**
     * Returns the cells whose Name or NameMax equals name for this client and location, with one
     * row per question and answer defined on the cell. Target is the cell's TargetMin, Count is
     * the server progress, and CountMobile is the number of unsynced 'C' matches at this location.
     */
    public Cursor queryCellsByName(long clientId, long locationId, String name, String nameMax ) {

        String sql = "SELECT sc.QuotaStructureCellID, sc.GroupIndex,  scd.QuestionObjectName, scd.AnswerObjectName, ct.TargetMin Target, qp.Count, COUNT(mns.SurveyInstanceTempID) CountMobile "
            + " FROM QuotaStructureCells sc "
            + " INNER JOIN  QuotaStructureCellDefinitions scd   "
            + "   ON sc.QuotaStructureID = scd.QuotaStructureID AND sc.QuotaStructureCellID = scd.QuotaStructureCellID "
            + " INNER JOIN  CompletionTargetsStructure cts   "
            + "   ON  scd.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID "
            + " INNER JOIN  QuotaTargets ct "
            + "   ON sc.QuotaStructureCellID = ct.QuotaStructureCellID AND  scd.ProtoSurveyFamilyID =  ct.ProtoSurveyFamilyID "
            + " INNER JOIN ProtoSurveyFamilies psf "
            + "   ON psf.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID  "
            + " LEFT JOIN  QuotaProgress qp   "
            + "   ON ct.MystLocationID = qp.MystLocationID AND scd.QuotaStructureCellID = qp.QuotaStructureCellID "
            + "   AND scd.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID "
           + " LEFT JOIN QuotaMatchesNotSynced mns "
            + "   ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID "
            + "   AND scd.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C' "
            + " WHERE (sc.Name = ? or sc.NameMax = ?) AND cts.MystClientID=? AND ct.MystLocationID=? ";
            // When nameMax is given, it is compared with the family name, not with a cell column,
            // and the parameter array below must gain the matching fifth value.
            if (nameMax != null) {
                sql += " AND psf.ProtoSurveyFamilyName=? ";
            }
            sql += " GROUP BY sc.QuotaStructureCellID, sc.GroupIndex,  scd.QuestionObjectName, scd.AnswerObjectName, ct.TargetMin, qp.Count ";

        String[] params;
        if (nameMax != null) {
            params = new String[] {
                name,
                name,
                "" + clientId,
                "" + locationId,
                nameMax,
            };
        } else {
            params = new String[] {
                name,
                name,
                "" + clientId,
                "" + locationId,
            };
        }

        return database.rawQuery( sql, params
        );
    }

    /**
     * The inner query takes, for each group index, the highest cell id among cells whose
     * definitions use this question in this family. The outer query counts the distinct questions
     * defined on that one cell. Example: question Q appears in cells 5 and 9 at group 0, and cell
     * 9 defines Q and R, so the result is (0, 2). familyId fills two placeholders, one per family
     * filter.
     */
    public Cursor queryQuestionCount(String questionName, long familyId ) {

        return database.rawQuery(
            "SELECT c.GroupIndex, count( distinct cnt.QuestionObjectName) q_count FROM (   "
                + "         SELECT MAX( cd.QuotaStructureCellID ) maxCellID, c.GroupIndex    "
               +"         FROM QuotaStructureCellDefinitions cd  "
                + "           INNER JOIN QuotaStructureCells c "
                + "              ON c.QuotaStructureCellID = cd.QuotaStructureCellID "
                +"         WHERE cd.QuestionObjectName = ? and  cd.ProtoSurveyFamilyID=? " // givven Question belongs ro givven family
               +"         GROUP BY c.GroupIndex "
                + "   ) cd "
                + "   INNER JOIN QuotaStructureCells c "
                + "       ON c.QuotaStructureCellID = cd.maxCellID AND c.GroupIndex = cd.GroupIndex "
                + "  INNER JOIN QuotaStructureCellDefinitions cnt "
                + "       ON cnt.QuotaStructureCellID = c.QuotaStructureCellID and  ProtoSurveyFamilyID=? " // also only in a givven family
               + "  group by c.GroupIndex ",
            new String[] {
                questionName,
                "" + familyId,
                "" + familyId});

    }

    /**
     * The client's higher-level flag decides where server progress comes from. Otherwise, only the
     * location's own QuotaProgress row is used. In higher-level mode, progress is read for every
     * location sharing the location's Idx and the largest value is taken, not the sum. Example:
     * group members with counts 4 and 7 give Count 7. CountMobile always counts unsynced 'C'
     * matches at the given location only.
     */
    public Cursor queryCellProgress(long locationId, long clientId, long familyId, Long groupIndex, String questionName) {

        boolean higherLevel = isHigherLevel(clientId);

        String sql =
            "SELECT s.TypeID, sc.GroupIndex, sc.Name qcName, sc.NameMax qcNameMax,  "
                +" ct.TargetMin Target, ct.TargetMax, max( qp.Count ) Count, COUNT(DISTINCT mns.SurveyInstanceTempID) CountMobile "
                + " FROM QuotaStructureCells sc "
                + " INNER JOIN QuotaStructures s   "
                + "   ON  s.QuotaStructureID=sc.QuotaStructureID "
                + " INNER JOIN  CompletionTargetsStructure cts   "
                + "   ON s.MystClientID = cts.MystClientID "
                + " INNER JOIN  QuotaTargets ct   "
                + "   ON ct.QuotaStructureCellID = sc.QuotaStructureCellID AND ct.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID "
                + " ";
            // The definitions join is added only with a question filter, because the WHERE clause
            // below refers to scd. If that join repeats a cell once per matching answer, MAX and
            // COUNT(DISTINCT) still give the same figures.
            if (questionName != null) {
                sql +=
                    " INNER JOIN QuotaStructureCellDefinitions scd  "
                    + " ON scd.QuotaStructureID=s.QuotaStructureID AND scd.QuotaStructureCellID = sc.QuotaStructureCellID "
                    + " ";
            }
            // A location in no group leaves gr, gr2 and qp all null, so Count comes back null, not
            // the location's own progress.
            if(higherLevel) {
                sql += " LEFT JOIN MystLocationsGroups gr "
                    + "     ON ct.MystLocationID = gr.LocationID "
                    + " LEFT JOIN MystLocationsGroups gr2 "
                    + "     ON gr.Idx = gr2.Idx "
                    + " LEFT JOIN QuotaProgress qp "
                    + "     ON gr2.LocationID = qp.MystLocationID "
                    + "     AND sc.QuotaStructureCellID = qp.QuotaStructureCellID "
                    + "     AND cts.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID";
            } else {
                    sql += " LEFT JOIN QuotaProgress qp "
                +"     ON ct.MystLocationID = qp.MystLocationID "
                + "    AND sc.QuotaStructureCellID = qp.QuotaStructureCellID "
                + "    AND cts.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID";
            }
             sql +=
                 " LEFT JOIN QuotaMatchesNotSynced mns "
                + "    ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID "
                + "    AND cts.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C' "
                + " WHERE ct.MystLocationID=? AND cts.MystClientID=? AND cts.ProtoSurveyFamilyID=? ";

            // The optional filters are appended in the same order as their values are added below.
            // The two blocks must stay in step, or values bind to the wrong placeholders.
            if (groupIndex != null) {
                sql += " AND  sc.GroupIndex = ? ";
            }
            if (questionName != null) {
                sql += " AND scd.QuestionObjectName=? ";
            }
            sql += " GROUP BY sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name, sc.NameMax, ct.TargetMin, ct.TargetMax "
                + " ORDER BY  sc.GroupIndex ";


        List<String> params = new ArrayList<>();
        params.add("" + locationId);
        params.add("" + clientId);
        params.add("" + familyId);
        if (groupIndex != null) {
            params.add("" + groupIndex);
        }
        if (questionName != null) {
            params.add(questionName);
        }

        return database.rawQuery(
            sql,
            params.toArray(new String[params.size()]));


    }

    /**
     * Looks up the first target defined for this client and family. If there is none, it returns
     * without recording anything. Otherwise it writes or replaces the instance's row, state 'C'
     * when completed and 'S' otherwise. Because the key is the instance id alone, an instance
     * first recorded as 'S' and later as 'C' ends as one 'C' row and is counted once.
     */
    public void recordInstanceCompletion(String instanceId, String clientId, String familyId, String locationId, boolean completed) {
        Cursor cursor = database.query("CompletionTargetsStructure",
            new String[]{"TargetID"}, "MystClientID = ? AND ProtoSurveyFamilyID = ? ",
            new String[]{clientId, familyId}, null, null, null);
        long targetId;
        if (cursor.moveToNext()) {
            targetId = cursor.getLong(cursor.getColumnIndex("TargetID"));
        } else {
            cursor.close();
            return;
        }
        cursor.close();
        ContentValues cv = new ContentValues();
        cv.put("SurveyInstanceTempID", instanceId);
        cv.put("MystLocationID", locationId);
        cv.put("SurveyInstancesCompletionState", completed ? "C" : "S");
        cv.put("TargetID", targetId);
        insertOrReplace("CompletionTargetsLocal", null, cv);
    }

    public String getQuotaVersion() {
        Cursor cursor = database.query("QuotaSettings",
            new String[]{"version"}, null, null, null, null, null);
        if(cursor != null) {
            cursor.moveToFirst();
            String version = cursor.getString(0);
            cursor.close();
            // onCreate seeds the version as the empty string, so a file that never received a
            // version reports null here.
            if("".equals(version)) return null;
            else return version;
        }

        return null;
    }

    /**
     * The update has no WHERE clause, so it changes every row. onCreate inserts exactly one, so
     * that row is the one updated. On an empty table nothing would be stored.
     */
    public void setQuotaVersion(String version) {
        ContentValues cv = new ContentValues();
        cv.put("version", version);

        database.update("QuotaSettings", cv,
            null, null);
    }



    /**
     * Stores the state as 'C' when completed and 'S' otherwise. Only 'C' rows count toward
     * CountMobile and CountInMobi. The key is instance plus cell, so matching the same cell again
     * for an instance throws unless deleteMatchNotSynced has removed the instance's rows first.
     */
    public void insertMatchNotSynced(String instanceId, String locationId, Long cellId, String familyId,boolean completed) {
        ContentValues cv = new ContentValues();
        cv.put("SurveyInstanceTempID", instanceId);
        cv.put("MystLocationID", locationId);
        cv.put("QuotaStructureCellID", cellId);
        cv.put("ProtoSurveyFamilyID", familyId);
        cv.put("SurveyInstancesCompletionState", completed ? "C" : "S");
        insertOrThrow("QuotaMatchesNotSynced", null, cv);
    }



    /**
     * TargetMax may be null, since the column allows it. Every progress query reports TargetMin as
     * the cell's target.
     */
    public void insertQuotaTarget(QuotaTargetDefnition def) {
        ContentValues cv = new ContentValues();
        cv.put("MystLocationID", def.locationId);
        cv.put("QuotaStructureCellID", def.cellId);
        cv.put("ProtoSurveyFamilyID", def.familyId);
        cv.put("TargetMin", def.targetMin);
        cv.put("TargetMax", def.targetMax);
        insertOrThrow("QuotaTargets", null, cv );

    }

/**
 * Duplicate family ids throw through insertOrThrow. ClientID and OrderIdx decide which client
 * lists the family and where it sorts.
 */
public void insertFamily(QuotaFamilie def) {
    ContentValues cv = new ContentValues();
    cv.put("ClientID", def.clientId);
    cv.put("ProtoSurveyFamilyID", def.id);
    cv.put("ProtoSurveyFamilyName", def.name);
    cv.put("OrderIdx", def.orderIdx);
    insertOrThrow("ProtoSurveyFamilies", null, cv );

}

    /**
     * Switches to queryCellsHigherLevel when isHigherLevel is true for the client. Otherwise it
     * returns one row per cell with Target, TargetMax, the location's own server Count, and
     * CountMobile counting unsynced 'C' matches here. Count is part of the GROUP BY, so it passes
     * through unchanged. The placeholders are bound in the order client, location, family.
     */
    public Cursor queryCellsWithFallback(long clientId, long locationId, long familyId, boolean withLocal ) {
        if(isHigherLevel(clientId)) {
            return queryCellsHigherLevel(clientId, locationId, familyId, withLocal);
        }
        List<String> params = new ArrayList<>();
        params.add("" + clientId);
        params.add("" + locationId);
        params.add("" + familyId);
        return database.rawQuery(
            "SELECT s.TypeID, sc.GroupIndex, sc.QuotaStructureCellID, sc.Name qcName, sc.NameMax qcNameMax,  "
                + " ct.TargetMin Target, ct.TargetMax,  qp.Count, COUNT(mns.SurveyInstanceTempID) CountMobile"
                + " FROM QuotaStructureCells sc "
                + " INNER JOIN QuotaStructures s   "
                + "   ON  s.QuotaStructureID=sc.QuotaStructureID AND s.MystClientID = cts.MystClientID  "
                + " INNER JOIN  CompletionTargetsStructure cts "
                + " INNER JOIN  QuotaTargets ct   "
                + "   ON ct.QuotaStructureCellID = sc.QuotaStructureCellID AND ct.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID "
            + " LEFT JOIN  QuotaProgress qp   "
            +"     ON ct.MystLocationID = qp.MystLocationID AND sc.QuotaStructureCellID = qp.QuotaStructureCellID  "
            + "   AND cts.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID"
            + " LEFT JOIN QuotaMatchesNotSynced mns "
            + "    ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID   "
            + "   AND cts.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND SurveyInstancesCompletionState = 'C' "
            + " WHERE cts.MystClientID=? AND ct.MystLocationID=? AND cts.ProtoSurveyFamilyID=? "
            + " GROUP BY sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name,  sc.NameMax, ct.TargetMin, ct.TargetMax, qp.Count  "
            + " ORDER BY  sc.GroupIndex ",
            params.toArray(new String[params.size()])
        );
    }

    /**
     * Produces the same columns as queryCellsWithFallback, but Count is the largest QuotaProgress
     * value among all locations sharing the given location's Idx. CountMobile uses DISTINCT
     * because the group joins repeat each unsynced match once per group member. The parameters
     * follow this query's WHERE order: client, family, location.
     */
    public Cursor queryCellsHigherLevel(long clientId, long locationId, long familyId, boolean withLocal ) {
        List<String> params = new ArrayList<>();
        params.add("" + clientId);
        params.add("" + familyId);
        params.add("" + locationId);
        return database.rawQuery(
            "SELECT "
                + "s.TypeID"
                + "        , sc.GroupIndex"
                + "        , sc.QuotaStructureCellID"
                + "        , sc.Name qcName"
                + "        , sc.NameMax qcNameMax"
                + "        , ct.TargetMin Target"
                + "        , ct.TargetMax"
                + "        , MAX( qp.Count ) Count"
                + "        , COUNT(DISTINCT mns.SurveyInstanceTempID) CountMobile"
                + "    FROM QuotaStructureCells sc"
                + "    INNER JOIN QuotaStructures s"
                + "        ON  s.QuotaStructureID=sc.QuotaStructureID"
                + "    INNER JOIN CompletionTargetsStructure cts"
                + "        ON s.MystClientID = cts.MystClientID"
                + "    INNER JOIN QuotaTargets ct"
                + "        ON ct.QuotaStructureCellID = sc.QuotaStructureCellID"
                + "        AND ct.ProtoSurveyFamilyID = cts.ProtoSurveyFamilyID"
                + "    LEFT JOIN MystLocationsGroups gr"
                + "        ON ct.MystLocationID = gr.LocationID"
                + "    LEFT JOIN MystLocationsGroups gr2"
                + "        ON gr.Idx = gr2.Idx"
                + "    LEFT JOIN QuotaProgress qp"
                + "        ON sc.QuotaStructureCellID = qp.QuotaStructureCellID"
                + "        AND cts.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID"
                + "        AND gr2.LocationID = qp.MystLocationID"
                + "    LEFT JOIN QuotaMatchesNotSynced mns"
                + "        ON mns.MystLocationID = ct.MystLocationID AND sc.QuotaStructureCellID = mns.QuotaStructureCellID"
                + "        AND cts.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID"
                + "        AND mns.SurveyInstancesCompletionState = 'C'"
                + "    WHERE cts.MystClientID = ?"
                + "        AND cts.ProtoSurveyFamilyID = ?"
                + "        AND ct.MystLocationID = ?"
                + "    GROUP BY sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, sc.Name, sc.NameMax, ct.TargetMin, ct.TargetMax"
                + "    ORDER BY sc.GroupIndex",
            params.toArray(new String[params.size()])
        );
    }

    /**
     * Returns one IsHigherLevel value per structure of the client. isHigherLevel reads only the
     * first and closes the cursor, while other callers must close it themselves.
     */
    public Cursor queryHigherLevelFlag(long clientId) {
        List<String> params = new ArrayList<>();
        params.add("" + clientId);
        return database.rawQuery(
            " SELECT s.IsHigherLevel "
                + " FROM  QuotaStructures s "
                + " WHERE s.MystClientID=? ",
            params.toArray(new String[params.size()])
        );
    }

    /**
     * Returns the group targets and completes for the groups the location belongs to, limited to
     * the client's targets in this family. With withLocal, Progress adds the local 'C' completions
     * of every location in the group, which the second group join provides. Example: Completes 20
     * and members with 2 and 3 'C' rows give Progress 25. Without it, Progress is the server
     * completes alone.
     */
    public Cursor queryLocationGroupTargets(long clientId, long locationId, long familyId, boolean withLocal ) {
        if(withLocal) {
            return database.rawQuery(
                " SELECT lgt.Target, lgt.Completes + COUNT(ctl.SurveyInstanceTempID) Progress "
                    + " FROM CompletionTargetsStructure cts"
                    + " INNER JOIN MystLocationsGroups lg "
                    + " INNER JOIN MystLocationsGroupsTargets lgt"
                    + " ON lg.Idx = lgt.Idx AND lgt.TargetId = cts.TargetID "
                    + " LEFT JOIN MystLocationsGroups lg2"
                    + " ON lg.Idx = lg2.Idx "
                    + " LEFT JOIN CompletionTargetsLocal ctl "
                    + " ON lg2.LocationID = ctl.MystLocationID AND ctl.TargetID=cts.TargetID AND ctl.SurveyInstancesCompletionState = 'C' "
                    + " WHERE lg.LocationID=? AND cts.MystClientID=? AND cts.ProtoSurveyFamilyID =? "
                    + " GROUP BY lgt.Target, lgt.Completes ",
                new String[]{
                    "" + locationId,
                    "" + clientId,
                    "" + familyId,
                }
            );
        } else {
            return database.rawQuery(
                " SELECT lgt.Target, lgt.Completes Progress"
                    + " FROM CompletionTargetsStructure cts"
                        +" INNER JOIN MystLocationsGroups lg "
                        +" INNER JOIN MystLocationsGroupsTargets lgt"
                    + " ON lg.Idx = lgt.Idx AND lgt.TargetId = cts.TargetID "
                    + " WHERE lg.LocationID=? AND cts.MystClientID=? AND cts.ProtoSurveyFamilyID =? ",
            new String[] {
                "" + locationId,
                "" + clientId,
                "" + familyId,
            }
        );
        }
    }

    /**
     * calcLoc is a Boolean, and unboxing a null value throws a NullPointerException. In group
     * mode, OrigCount is summed over every location sharing the location's Idx, with NULL counted
     * as 0, grouped by cell and target values. CountInMobi still counts only unsynced 'C' matches
     * at the given location, because the subquery filters on it. A location in no group returns no
     * rows, since the group join is inner.
     */
    public Cursor queryQuotaProgress(long clientId, Long locationId, String familyId, Boolean calcLoc) {
        if(calcLoc) {
            return database.rawQuery(
                "SELECT qt.QuotaStructureCellID, qt.TargetMin, qt.TargetMax, sum(ifnull(qp.OrigCount, 0))  CountCompleted, sum( mns.CountInMobi ) CountInMobi "
                    + " FROM QuotaStructures s  "
                    + " INNER JOIN  QuotaStructureCells sc ON s.QuotaStructureID=sc.QuotaStructureID "
                    + " INNER JOIN  MystLocationsGroups lg ON lg.LocationID = ? "
                    + " INNER JOIN  MystLocationsGroups lg2 ON lg.Idx = lg2.Idx  "
                    + " INNER JOIN  QuotaTargets qt ON sc.QuotaStructureCellID = qt.QuotaStructureCellID AND qt.MystLocationID =  lg2.LocationID "
                    + " LEFT JOIN  QuotaProgress qp ON sc.QuotaStructureCellID =  qp.QuotaStructureCellID AND  qt.MystLocationID = qp.MystLocationID AND qt.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID  "
                    + " LEFT JOIN (SELECT ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID, COUNT(SurveyInstanceTempID) CountInMobi  "
                    + "              FROM QuotaMatchesNotSynced "
                    + " WHERE SurveyInstancesCompletionState = 'C' AND MystLocationID = ? AND ProtoSurveyFamilyID = ? "
                    + "                  GROUP BY ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID) mns "
                    + "    ON qt.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND qt.MystLocationID = mns.MystLocationID AND qt.QuotaStructureCellID = mns.QuotaStructureCellID "
                    + " WHERE s.MystClientID=? AND qt.ProtoSurveyFamilyID = ? "
                    + " GROUP BY qt.QuotaStructureCellID, qt.TargetMin, qt.TargetMax ",
                new String[]{
                    "" + locationId,
                    "" + locationId,
                    "" + familyId,
                    "" + clientId,
                    "" + familyId
                }
            );
        }
        // Per-location mode reports the location's Count, with no progress row counted as 0.
        // CountInMobi stays null when there are no unsynced 'C' matches. The first two
        // placeholders belong to the subquery, so locationId and familyId each appear twice.
        return database.rawQuery(
            "SELECT qt.QuotaStructureCellID, qt.TargetMin, qt.TargetMax, ifnull(qp.Count, 0)  CountCompleted, mns.CountInMobi  "
                + " FROM QuotaStructures s  "
                + " INNER JOIN  QuotaStructureCells sc ON s.QuotaStructureID=sc.QuotaStructureID   "
                + " INNER JOIN  QuotaTargets qt ON sc.QuotaStructureCellID = qt.QuotaStructureCellID   "
                + " LEFT JOIN  QuotaProgress qp ON sc.QuotaStructureCellID =  qp. QuotaStructureCellID AND  qt.MystLocationID = qp.MystLocationID AND qt.ProtoSurveyFamilyID = qp.ProtoSurveyFamilyID  "
                + " LEFT JOIN (SELECT ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID, COUNT(SurveyInstanceTempID) CountInMobi  "
                + "              FROM QuotaMatchesNotSynced "
                + " WHERE SurveyInstancesCompletionState = 'C' AND MystLocationID = ? AND ProtoSurveyFamilyID = ? "
                + "                  GROUP BY ProtoSurveyFamilyID, MystLocationID, QuotaStructureCellID) mns "
                + "    ON qt.ProtoSurveyFamilyID = mns.ProtoSurveyFamilyID AND qt.MystLocationID = mns.MystLocationID AND qt.QuotaStructureCellID = mns.QuotaStructureCellID "
                + " WHERE s.MystClientID=? AND qt.MystLocationID = ? AND qt.ProtoSurveyFamilyID = ? ",
            new String[] {
                "" + locationId,
                "" + familyId,
                "" + clientId,
                "" + locationId,
                "" + familyId
            }
        );
    }

    /**
     * Returns the cell definitions of one client and family, ordered by group index and then
     * OrderIndex. With a protoId, only definitions that have text rows for that proto id appear,
     * one row per stored language and localization, since no language is filtered. Without one, no
     * text columns are returned.
     */
    public Cursor queryStructureCellDefinitions(long clientId, long familyId, String protoId) {
        List<String> params = new ArrayList<>();
        params.add("" + clientId);
        params.add("" + familyId);
        String sql;

        if (protoId != null) {
            params.add(protoId);

            sql = "SELECT sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, "
                + " sc.Name StructureCellName, sc.NameMax StructureCellNameMax, "
                + "scd.QuestionObjectName, scd.AnswerObjectName, scd.OrderIndex, scd.HorizontalIndex, tq.QuestionText, tq.AnswerText, s.IsHigherLevel  "
                + " FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd,"
                + " QuotaStructureCellDefinitionsText tq "
                + " WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND s.QuotaStructureID=scd.QuotaStructureID "
                + "AND scd.ProtoSurveyFamilyID=? "
                + "AND scd.QuotaStructureCellID=sc.QuotaStructureCellID AND tq.QuestionName = scd.QuestionObjectName "
                + "AND scd.AnswerObjectName = tq.AnswerName "
                + " AND tq.ProtoId=? "
                + " ORDER BY sc.GroupIndex, scd.OrderIndex ";
        } else {
            sql = "SELECT sc.QuotaStructureCellID, s.TypeID, sc.GroupIndex, "
                + "sc.Name StructureCellName, sc.NameMax StructureCellNameMax, "
                + "scd.QuestionObjectName, scd.AnswerObjectName, scd.OrderIndex, scd.HorizontalIndex, s.IsHigherLevel  "
                + " FROM QuotaStructures s, QuotaStructureCells sc, QuotaStructureCellDefinitions scd"
                + " WHERE s.MystClientID=? AND s.QuotaStructureID=sc.QuotaStructureID AND scd.ProtoSurveyFamilyID=? "
                + " AND scd.QuotaStructureCellID=sc.QuotaStructureCellID AND s.QuotaStructureID=scd.QuotaStructureID  "
                + " ORDER BY sc.GroupIndex, scd.OrderIndex";
        }

        return
            database
                .rawQuery(
                    sql,
                    params.toArray(new String[params.size()])
                );
    }

    /**
     * Count is what the per-location and higher-level queries read, while OrigCount is summed by
     * the group mode of queryQuotaProgress. Either may differ from the other, and each is read
     * only by its own path.
     */
    public void insertQuotaProgress(QuotaTarget def) {
        ContentValues cv = new ContentValues();
        cv.put("MystLocationID", def.locationId);
        cv.put("QuotaStructureCellID", def.cellId);
        cv.put("ProtoSurveyFamilyID", def.familyId);
        cv.put("Count", def.count);
        cv.put("OrigCount", def.origCount);
        insertOrThrow("QuotaProgress", null, cv );
    }


    /**
     * Adds a nullable column, so progress rows already present get NULL. The group sum treats NULL
     * as 0 until the progress is reloaded.
     */
    private void addOrigCountColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE QuotaProgress ADD COLUMN OrigCount BIGINT NULL;";
        db.rawExecSQL(sql);
    }

    /**
     * Existing families get NULL OrderIdx and sort first in queryCompletionTargetsByLocation until
     * they are reloaded with an order.
     */
    private void addOrderIdxColumn(SQLiteDatabase db) {
    String sql = "ALTER TABLE ProtoSurveyFamilies ADD COLUMN OrderIdx BIGINT NULL;";
    db.rawExecSQL(sql);

    }

    /**
     * Existing families get NULL ClientID, so queryFamilies stops returning them until they are
     * reloaded with a client id.
     */
    private void addClientIdColumn(SQLiteDatabase db) {
        String sql = "ALTER TABLE ProtoSurveyFamilies ADD COLUMN ClientID BIGINT NULL;";
        db.rawExecSQL(sql);
    }

}
