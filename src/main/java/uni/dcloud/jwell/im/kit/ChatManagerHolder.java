package uni.dcloud.jwell.im.kit;

import cn.wildfirechat.remote.ChatManager;

/**
 * Global handle to the IM client; the hook sets it after ChatManager.init.
 */
public class ChatManagerHolder {
    public static ChatManager gChatManager;
}
