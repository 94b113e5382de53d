package com.cylara.mobiaudit.dao;

/**
 * An inbox block as the server sends it; the app keeps it with the inbox and reads nothing of it.
 */
public class Block {
}
