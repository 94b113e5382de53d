/*
 * Holds one inbox's data as Gson maps it through the SerializedName keys: surveys, protos, blocks,
 * resources and server flags. Each lookup rebuilds a HashMap or HashSet from the lists, so it sees
 * the current list contents but scans the whole list every call. removeSurvey reaches beyond the
 * object, updating InboxStore and the shared SurveyListModel.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.SurveyListModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.google.gson.annotations.SerializedName;

public class Inbox {
    /**
     * Gson reads and writes this field under the key "GetInboxReponse", spelled as it stands;
     * "suvey" below is used the same way.
     */
    @SerializedName("GetInboxReponse")
    public InboxDetails inboxDetails = new InboxDetails();

    @SerializedName("payProcessGenerationVersion")
    private String payProcessGenerationVersion;

    @SerializedName("quotasSupport")
    private boolean quotasSupport;

    @SerializedName("suvey")
    public ArrayList<Survey> surveys = new ArrayList<Survey>();

    /**
     * Has no SerializedName, so Gson uses the field name "protos"; blocks is handled the same way.
     */
    public ArrayList<Proto> protos = new ArrayList<Proto>();

    @SerializedName("resources")
    private ArrayList<Resource> resources = new ArrayList<Resource>();
    public ArrayList<Block> blocks = new ArrayList<Block>();

    @SerializedName("shouldCheckIfAfterStartDate")
    private boolean shouldCheckIfAfterStartDate;

    @SerializedName("shouldDisplayMobileApplicationMessage")
    private boolean shouldDisplayMobileApplicationMessage;

    /**
     * Each new Inbox starts with a random UUID string here. Inbox has a no-argument constructor,
     * so Gson runs this initializer and then overwrites the value when the JSON carries
     * "dbPassResources".
     */
    @SerializedName("dbPassResources")
    private String dbPassResources = UUID.randomUUID().toString();

    public void addResource(Resource resource) { resources.add(resource); }

    public String getDbPassResources() { return dbPassResources; }

    public InboxDetails getInboxDetails() { return inboxDetails; }

    public String getPayProcessGenerationVersion() { return payProcessGenerationVersion; }

    /**
     * Keys are proto survey IDs, so when two protos share an ID the later one in the list wins; a
     * null list gives an empty map.
     */
    public HashMap<String, Proto> getProtoById() {
        HashMap<String, Proto> protosMap = new HashMap<>();
        if (protos == null) {
            return protosMap;
        }
        for (Proto proto : protos) {
            protosMap.put(proto.getProtoSurveyID(), proto);
        }
        return protosMap;
    }

    /**
     * Null entries are skipped, and duplicate IDs collapse into one set element.
     */
    public Set<String> getProtoIds() {
        Set<String> protoIds = new HashSet<String>();
        if (protos == null) {
            return protoIds;
        }
        for (Proto proto : protos) {
            if (proto == null) {
                continue;
            }
            protoIds.add(proto.getProtoSurveyID());

        }
        return protoIds;
    }

    public ArrayList<Proto> getProtos() { return protos; }

    /**
     * Scans in list order and returns the first resource whose GUID or original filename equals
     * the argument, so a filename can stand in for a GUID; null when nothing matches.
     */
    public Resource getResource(String guid) {
        for (Resource res : resources) {
            if (res.getGuid().equals(guid) || res.getOriginalFilename().equals(guid)) {
                return res;
            }
        }
        return null;
    }

    public ArrayList<Resource> getResources() { return resources; }

    public HashSet<String> getResourcesKeys() {
        HashSet<String> keys = new HashSet<String>();
        for (Resource res : resources) {
            keys.add(res.getGuid());
        }
        return keys;
    }

    /**
     * The values are the Resource objects themselves, keyed by GUID; a repeated GUID keeps the
     * last resource.
     */
    public HashMap<String, Resource> getResourcesKeysWithDate() {
        HashMap<String, Resource> map = new HashMap<String, Resource>();
        for (Resource res : resources) {
            map.put(res.getGuid(), res);
        }
        return map;
    }

    public boolean getShouldCheckIfAfterStartDate() { return shouldCheckIfAfterStartDate; }

    public boolean getShouldDisplayMobileApplicationMessage() {
        return shouldDisplayMobileApplicationMessage;
    }

    /**
     * Builds the whole ID map to read one entry, so each call is a full scan; null when no survey
     * has that ID.
     */
    public Survey getSurveyById(String id) { return getSurveysById().get(id); }

    public Survey getSurveyByServerId(String serverSurveyId) {
        return getSurveysByServerSurveyId().get(serverSurveyId);
    }

    public Set<String> getSurveyIds() {
        Set<String> surveyIds = new HashSet<>();
        if (surveys == null) {
            return surveyIds;
        }
        for (Survey survey : surveys) {
            if (survey == null) {
                continue;
            }
            surveyIds.add(survey.getId());

        }
        return surveyIds;
    }

    /**
     * Same pattern as getSurveyIds, collecting server IDs instead; null entries are skipped.
     */
    public Set<String> getSurveyServerIds() {
        Set<String> surveyServerIds = new HashSet<>();
        if (surveys == null) {
            return surveyServerIds;
        }
        for (Survey survey : surveys) {
            if (survey == null) {
                continue;
            }
            surveyServerIds.add(survey.getServerID());

        }
        return surveyServerIds;
    }

    public ArrayList<Survey> getSurveys() { return surveys; }

    public HashMap<String, Survey> getSurveysById() {
        HashMap<String, Survey> surveysMap = new HashMap<>();
        if (surveys == null) {
            return surveysMap;
        }
        for (Survey survey : surveys) {
            surveysMap.put(survey.getId(), survey);
        }
        return surveysMap;
    }

    public HashMap<String, Survey> getSurveysByServerSurveyId() {
        HashMap<String, Survey> surveysMap = new HashMap<>();
        if (surveys == null) {
            return surveysMap;
        }
        for (Survey survey : surveys) {
            surveysMap.put(survey.getServerID(), survey);
        }
        return surveysMap;
    }

    public boolean isQuotasSupport() { return quotasSupport; }

    public void removeResource(Resource resource) { resources.remove(resource); }

    /**
     * Order: the survey leaves this list first, then saveInbox is called with its profile's ID,
     * then the shared SurveyListModel drops it and notifyChanged runs last. The survey needs a
     * profile, since getProfile().getId() is read.
     */
    public void removeSurvey(Survey survey) {
        surveys.remove(survey);
        InboxStore.getInstance().saveInbox(survey.getProfile().getId());
        SurveyListModel.getInstance().removeSurvey(survey);
        SurveyListModel.getInstance().notifyChanged();
    }

    public void setDbPassResources(String dbPassResources) {
        this.dbPassResources = dbPassResources;
    }

    public void setInboxDetails(final InboxDetails inboxDetails) {
        this.inboxDetails = inboxDetails;
    }

    public void setPayProcessGenerationVersion(String payProcessGenerationVersion) {
        this.payProcessGenerationVersion = payProcessGenerationVersion;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in this inbox.
     */
    public void setProtos(ArrayList<Proto> protos) { this.protos = protos; }

    /**
     * Keeps only the map's values, in HashMap iteration order, and drops the keys;
     * setSurveys(HashMap) works the same way.
     */
    public void setProtos(HashMap<String, Proto> protos) {
        this.protos = new ArrayList<Proto>(protos.values());
    }

    public void setQuotasSupport(final boolean quotasSupport) {
        this.quotasSupport = quotasSupport;
    }

    public void setShouldCheckIfAfterStartDate(final boolean shouldCheckIfAfterStartDate) {
        this.shouldCheckIfAfterStartDate = shouldCheckIfAfterStartDate;
    }

    public void setShouldDisplayMobileApplicationMessage(
            final boolean shouldDisplayMobileApplicationMessage) {
        this.shouldDisplayMobileApplicationMessage = shouldDisplayMobileApplicationMessage;
    }

    public void setSurveys(ArrayList<Survey> surveys) { this.surveys = surveys; }

    public void setSurveys(HashMap<String, Survey> surveys) {
        this.surveys = new ArrayList<>(surveys.values());
    }
}
