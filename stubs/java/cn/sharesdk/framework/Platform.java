// Stand-in for ShareSDK's Platform: the social platform a share went to (the app reads nothing from it).
package cn.sharesdk.framework;

public class Platform {
}
