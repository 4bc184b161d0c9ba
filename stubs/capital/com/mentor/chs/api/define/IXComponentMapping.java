/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api.define;

import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.capture.IXFunctionMessage;
import com.mentor.chs.api.capture.IXFunctionSignal;

public interface IXComponentMapping extends IXObject {
    IXFunctionSignal getSignal();
    IXFunctionMessage getMessage();
    IXCarrier getCarrier();
    IXComponentInterface getInterface();
}
