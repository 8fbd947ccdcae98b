/*
 * Holds string constants naming the custom permissions declared for the app, grouped in the nested
 * permission class so code can refer to them without retyping the literals.
 */
package cn.cydano.whelk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "cn.cydano.whelk.permission.C2D_MESSAGE";
    public static final String MESSAGE = "cn.cydano.whelk.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE = "cn.cydano.whelk.permission.MIPUSH_RECEIVE";
    public static final String PROCESS_PUSH_MSG = "cn.cydano.whelk.permission.PROCESS_PUSH_MSG";
    public static final String whelk = "getui.permission.GetuiService.cn.jwwl.whelk";
  }
}
