// Stand-in for the IM client SDK: delivery times by user id.
package cn.wildfirechat.remote;

import java.util.Map;

public interface OnMessageDeliverListener {
    void onMessageDelivered(Map<String, Long> deliveries);
}
