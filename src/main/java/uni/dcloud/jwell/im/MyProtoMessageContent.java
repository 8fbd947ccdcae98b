/*
 * Empty class with no fields or methods.
 */
package uni.dcloud.jwell.im;

public class MyProtoMessageContent  {
}
