// Stand-in for the JPush push service's alias callback (cn.jpush.android.api.TagAliasCallback).
package cn.jpush.android.api;

import java.util.Set;

/**
 * Answer to {@link JPushInterface#setAliasAndTags}: code 0 when the alias and tags are set.
 */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
