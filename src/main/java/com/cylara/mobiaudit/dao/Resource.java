/*
 * Describes one inbox file or data set. Part of it is what the server lists, and part is what the
 * device keeps: the local filename, the last-change dates of the raw data, security and schema,
 * the column list and the filtering flag. When the server list is read again, update copies only
 * the server-owned fields onto the existing record, so the device-side fields survive. The dates
 * are kept as the Date objects that are passed in.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.sql.RawDataSetColumn;

import java.util.ArrayList;
import java.util.Date;

/**
 * A file or data set of the inbox. filename is where the sync stored it on the device.
 */
public class Resource {
    private String guid;
    private String nodeTypeGUID;
    private String contentType;
    private String originalFilename;
    private String downloadPath;
    private String filename;
    private String lastModified;
    private String clientID;
    private String dataSetName;
    private Date lastDateTimeRawDataSetDataIsModified;
    private Date lastDateTimeRawDataSetSecurityIsModified;
    private Date lastDateTimeSchemaIsModified;
    /**
     * False until set. update never changes it, so the filtering state is kept only on the device.
     */
    private boolean hasFiltering;
    /**
     * Column list of a data set. update never touches it, so a new schema reaches this record only
     * through setColumns.
     */
    private ArrayList<RawDataSetColumn> columns;

    public String getGuid() { return guid; }

    public String getNodeTypeGUID() { return nodeTypeGUID; }

    public String getContentType() { return contentType; }

    public String getOriginalFilename() { return originalFilename; }

    public String getDownloadPath() { return downloadPath; }

    public String getFilename() { return filename; }

    public void setFilename(String filename) { this.filename = filename; }

    public String getLastModified() { return lastModified; }

    public String getClientID() { return clientID; }

    public String getDataSetName() { return dataSetName; }

    public Date getLastDateTimeRawDataSetDataIsModified() { return lastDateTimeRawDataSetDataIsModified; }

    /**
     * Stores the Date object that is passed in, not a copy, so changing that object later also
     * changes this record.
     */
    public void setLastDateTimeRawDataSetDataIsModified(Date d) { lastDateTimeRawDataSetDataIsModified = d; }

    public Date getLastDateTimeRawDataSetSecurityIsModified() { return lastDateTimeRawDataSetSecurityIsModified; }

    public void setLastDateTimeRawDataSetSecurityIsModified(Date d) { lastDateTimeRawDataSetSecurityIsModified = d; }

    public Date getLastDateTimeSchemaIsModified() { return lastDateTimeSchemaIsModified; }

    public void setLastDateTimeSchemaIsModified(Date d) { lastDateTimeSchemaIsModified = d; }

    public boolean isHasFiltering() { return hasFiltering; }

    public void setHasFiltering(boolean hasFiltering) { this.hasFiltering = hasFiltering; }

    public ArrayList<RawDataSetColumn> getColumns() { return columns; }

    public void setColumns(ArrayList<RawDataSetColumn> columns) { this.columns = columns; }

    /**
     * Takes the server's description; the local filename and data-set dates stay.
     */
    public void update(Resource remote) {
        // guid is not copied, so the record keeps its identity. The remote record's filename,
        // data-set dates, filtering flag and columns are ignored, and a null in any copied remote
        // field overwrites the local value.
        nodeTypeGUID = remote.nodeTypeGUID;
        contentType = remote.contentType;
        originalFilename = remote.originalFilename;
        downloadPath = remote.downloadPath;
        lastModified = remote.lastModified;
        clientID = remote.clientID;
        dataSetName = remote.dataSetName;
    }
}
