/*
 * Handles a reply that needs no processing: when params are present and hold an "output" string,
 * that string is logged at info level, and nothing else is done. Each constructor only passes its
 * arguments to the base handler.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import hello.talksg.util.TalkSGUtil;

import java.util.Map;

public class GenericSuccessHandler extends AbstractHandler {
	
	public GenericSuccessHandler() {
		super();
	}
	
	public GenericSuccessHandler(Context context, Map<String, Object> params){
		super(context, params);
	}
	
	public GenericSuccessHandler(Context context){
		super(Looper.getMainLooper(),context);
	}
	
	public GenericSuccessHandler(Looper looper, Context context, Map<String, Object> params){
		super(looper, context, params);
	}

	@Override
	public void myHandleMessage(Message msg) {
		
		if (getParams() != null){
			String output = (String)getParams().get("output");
			if (output != null)
				TalkSGUtil.i(output);
		}
		
	}
	
}
