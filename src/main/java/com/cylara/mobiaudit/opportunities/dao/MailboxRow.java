package com.cylara.mobiaudit.opportunities.dao;

/**
 * The mailbox row the user has selected (BaseApplication.selectedMailbox); nothing reads it yet.
 */
public class MailboxRow {
}
