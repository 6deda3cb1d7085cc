package com.jalrevik.control.api.common.util;

import com.jalrevik.control.api.common.type.PositionInfo;
import com.jalrevik.control.api.common.type.impl.PositionInfoImpl;

import java.util.Dictionary;

public class PositionInfoFactory {

    private PositionInfoFactory() {
    }

    /**
     * @param result the out arguments of the AVTransport's GetPositionInfo (RelTime, ...)
     * @return the position they tell
     */
    public static PositionInfo createPositionInfoFromDictionary(Dictionary<?, ?> result) {
        PositionInfoImpl positionInfo = new PositionInfoImpl();
        Object relTime = result.get("RelTime");
        positionInfo.setRelativeTimePosition(relTime == null ? null : relTime.toString());
        return positionInfo;
    }
}
