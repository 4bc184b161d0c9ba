/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api.capture;

import com.mentor.chs.api.IXObject;

public interface IXFunctionMessage extends IXObject {
}
