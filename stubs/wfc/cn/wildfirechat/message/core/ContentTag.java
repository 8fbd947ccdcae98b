// Stand-in for the IM client SDK: marks a content class with its content type number and persist flag (read at run time).
package cn.wildfirechat.message.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContentTag {
    int type();

    PersistFlag flag();
}
