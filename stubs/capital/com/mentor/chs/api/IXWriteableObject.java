/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api;

import com.mentor.chs.plugin.IXAttributeSetter;

public interface IXWriteableObject extends IXObject {
    IXAttributeSetter getAttributeSetter();
}
