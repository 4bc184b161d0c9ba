/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api.capture;

import com.mentor.chs.api.IXConnectivity;
import com.mentor.chs.api.IXDesign;

public interface IXFunctionDesign extends IXDesign {
    IXConnectivity getConnectivity();
}
