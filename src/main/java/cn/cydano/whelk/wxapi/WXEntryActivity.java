/*
 * Declares an activity whose behavior comes entirely from AbsWXCallbackActivity; it adds no
 * members of its own.
 */
package cn.cydano.whelk.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
