/*
 * Holds three integer resource ids as static fields, used without any instance.
 */
package resource.ids;

public abstract class ResourceIds {

    public static int firstResourceId = 2131296460;
    public static int secondResourceId = 2131296691;
    public static int thirdResourceId = 2131296778;
}
