// Stand-in for the IM client SDK: how a content is kept. Persist: stored; Persist_And_Count: stored and counted as unread;
// Transparent: neither stored nor counted.
package cn.wildfirechat.message.core;

public enum PersistFlag {
    Persist,
    Persist_And_Count,
    Transparent
}
