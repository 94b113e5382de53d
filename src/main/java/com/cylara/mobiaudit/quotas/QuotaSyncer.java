/*
 * Parses the reply with Gson into QuotaReply, then empties and refills the quota tables of one
 * profile's database. All deletes run first and all inserts second, inside one transaction. The
 * version is set only after every insert, so a reply whose load fails part way never records its
 * version. A later sync with the same reply therefore tries again.
 */
package com.cylara.mobiaudit.quotas;

import com.cylara.mobiaudit.dao.Profile;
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
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the GetQuotas.asp reply into the quota database. The reply is a JSON object:
 * {"version": "...", "structures": [QuotaDefinition with "cells", each with "definitions"],
 * "texts": [...], "families": [...], "targets": [...], "progress": [...],
 * "completionTargetsStructure": [...], "completionTargets": [...],
 * "locationGroups": [[idx, locationId], ...], "locationGroupTargets": [...],
 * "suspendedInstances": [...]}. A reply carrying the version already stored changes nothing;
 * any other replaces all quota data in one transaction.
 */
public class QuotaSyncer {

    /**
     * Field names match the JSON keys. Each list starts empty, so a key absent from the reply
     * reads as no rows.
     */
    private static class QuotaReply {
        String version;
        List<QuotaDefinition> structures = new ArrayList<>();
        List<ObjectsFullText> texts = new ArrayList<>();
        List<QuotaFamilie> families = new ArrayList<>();
        List<QuotaTargetDefnition> targets = new ArrayList<>();
        List<QuotaTarget> progress = new ArrayList<>();
        List<CompTargetsDef> completionTargetsStructure = new ArrayList<>();
        List<CompletionTarget> completionTargets = new ArrayList<>();
        /**
         * Each inner array is a pair whose elements 0 and 1 go to insertLocationGroup in that
         * order. For example, [3, 1200] inserts index 3 with location 1200.
         */
        List<long[]> locationGroups = new ArrayList<>();
        List<LocationGroupTarget> locationGroupTargets = new ArrayList<>();
        List<QuotaSuspendedInstance> suspendedInstances = new ArrayList<>();
    }

    private final Profile profile;
    private final QuotaDatabaseHelper dbh;

    public QuotaSyncer(Profile profile, QuotaDatabaseHelper dbh) {
        this.profile = profile;
        this.dbh = dbh;
    }

    public void sync(String response) {
        QuotaReply reply = new Gson().fromJson(response, QuotaReply.class);
        // An equal version skips the sync entirely, so a repeated reply costs only the parse. A
        // reply without a version is also ignored and does not clear the tables.
        if (reply == null || reply.version == null || reply.version.equals(dbh.getQuotaVersion())) {
            return;
        }
        dbh.beginTransaction();
        try {
            // Each structure's cell definitions and cells are deleted before the structure itself.
            for (Long structureId : dbh.getStructureIds()) {
                dbh.deleteCellDefinitions(structureId);
                dbh.deleteCells(structureId);
                dbh.deleteStructure(structureId);
            }
            dbh.clearCellDefinitionsText();
            dbh.clearFamilies();
            dbh.clearQuotaTargets();
            dbh.clearQuotaProgress();
            dbh.clearCompletionTargetsStructure();
            dbh.clearCompletionTargets();
            dbh.clearLocationGroups();
            dbh.clearLocationGroupTargets();
            // Completions recorded on the device and matches not yet synced are discarded along
            // with the rest.
            dbh.clearLocalCompletions();
            dbh.clearMatchesNotSynced();

            // Inserts go parent before child: the structure, then its cells, then each cell's
            // definitions, linked by def.id and cell.cellId.
            for (QuotaDefinition def : reply.structures) {
                dbh.insertStructure(def);
                // A structure or cell without children is still inserted; only its nested loop is
                // skipped.
                if (def.cells == null) continue;
                for (CellStructure cell : def.cells) {
                    dbh.insertCell(def.id, cell);
                    if (cell.definitions == null) continue;
                    for (CellDefinition cd : cell.definitions) {
                        dbh.insertCellDefinition(def.id, cell.cellId, cd);
                    }
                }
            }
            for (ObjectsFullText t : reply.texts) dbh.insertCellDefinitionText(t);
            for (QuotaFamilie f : reply.families) dbh.insertFamily(f);
            for (QuotaTargetDefnition t : reply.targets) dbh.insertQuotaTarget(t);
            for (QuotaTarget t : reply.progress) dbh.insertQuotaProgress(t);
            for (CompTargetsDef d : reply.completionTargetsStructure) dbh.insertCompletionTargetStructure(d);
            for (CompletionTarget t : reply.completionTargets) dbh.insertCompletionTarget(t);
            for (long[] g : reply.locationGroups) dbh.insertLocationGroup(g[0], g[1]);
            for (LocationGroupTarget t : reply.locationGroupTargets) dbh.insertLocationGroupTarget(t);
            // Suspended instances are stored as local completions.
            for (QuotaSuspendedInstance i : reply.suspendedInstances) dbh.insertLocalCompletion(i);

            // Written inside the transaction after all inserts, so the new version is recorded
            // only together with the data it describes.
            dbh.setQuotaVersion(reply.version);
            dbh.commitTransaction();
        } finally {
            // Runs on success and on failure alike. On an exception, the transaction is ended
            // without commitTransaction having run.
            dbh.endTransactionIfActive();
        }
    }
}
