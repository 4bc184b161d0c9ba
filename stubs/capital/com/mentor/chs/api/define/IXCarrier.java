/* Stand-in for the Capital host's plugin API: only the members this plugin calls. */
package com.mentor.chs.api.define;

import com.mentor.chs.api.IXObject;
import com.mentor.chs.api.capture.IXFunctionMessage;
import com.mentor.chs.api.capture.IXFunctionSignal;

import java.util.Set;

public interface IXCarrier extends IXObject {
    Set<IXFunctionSignal> getAssignedSignals();
    Set<IXFunctionMessage> getAssignedMessages();
}
