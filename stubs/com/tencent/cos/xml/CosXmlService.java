// Stand-in for the Tencent Cloud COS SDK, which no registry serves: only the members the app calls.
package com.tencent.cos.xml;

import android.content.Context;

public class CosXmlService extends CosXmlSimpleService {
    public CosXmlService(Context context, CosXmlServiceConfig config) {
        super(context, config);
    }
}
