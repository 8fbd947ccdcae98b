// Stand-in for the IM client SDK: read receipts from other users.
package cn.wildfirechat.remote;

import java.util.List;

import cn.wildfirechat.model.ReadEntry;

public interface OnMessageReadListener {
    void onMessageRead(List<ReadEntry> readEntries);
}
