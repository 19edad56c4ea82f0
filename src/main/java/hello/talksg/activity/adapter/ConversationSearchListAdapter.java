/*
 * Feeds an ExpandableListView with search results: each group is a header string, and its children
 * are the ConversationMessage list stored under that header in the child map. The data constructor
 * and setData both take the header list and child map from one ConversationSearchData, and setData
 * also stores the search text used for highlighting. When a child row is drawn, its message
 * becomes one line of text: a participant sentence, a thread subject or a shortened message body.
 * That text is HTML-encoded, every case-insensitive match of the search text is wrapped in bold
 * underline tags, and Html.fromHtml renders the result.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.entity.ConversationSearchData;
import hello.talksg.entity.dao.ConversationMessage;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConversationSearchListAdapter extends BaseExpandableListAdapter {
	public Resources resources;
	private Activity activity;
	private List<String> listDataHeader;
	/**
	 * Keyed by header string, and every header in listDataHeader needs an entry here, because
	 * getChild and getChildrenCount look the list up by header and call it with no null check.
	 */
	private HashMap<String, List<ConversationMessage>> listDataChild;
	private ExpandableListView chat_search_result_list;
	public EnConversationHelper encHelper;
	private ConversationSearchData data;
	/**
	 * Search text highlighted in child rows; only setData assigns it, so setData must run before
	 * child rows are drawn.
	 */
	private String inputText;
	
	public ConversationSearchData getData() {
		return data;
	}

	/**
	 * Takes both lists from the same data object so headers and children stay matched, and stores
	 * the text that later getChildView calls highlight.
	 */
	public void setData(ConversationSearchData data, String inputText) {
		this.data = data;
		this.listDataHeader = data.getListDataHeader();
		this.listDataChild = data.getListDataChild();
		this.inputText=inputText;
	}
	public ConversationSearchListAdapter(Activity activity,
			List<String> header, HashMap<String, List<ConversationMessage>> listDataChild, EnConversationHelper encHelper) {
		this.activity = activity;
		this.listDataHeader = header;
		this.listDataChild = listDataChild;
		this.encHelper = encHelper;

	}
	public ConversationSearchListAdapter(Activity activity,
			ConversationSearchData data, EnConversationHelper encHelper, ExpandableListView chat_search_result_list) {
		this.activity = activity;
		this.data=data;
		this.listDataHeader = data.getListDataHeader();
		this.listDataChild = data.getListDataChild();
		this.encHelper = encHelper;
		this.chat_search_result_list = chat_search_result_list;

	}
	
	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return this.listDataChild.get(this.listDataHeader.get(groupPosition))
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within their group, so they repeat across groups, and
		// hasStableIds below reports false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ConversationMessage conversationMessage = (ConversationMessage) getChild(
				groupPosition, childPosition);

		TextView conversation_thread_subject = null;
		TextView conversation_msg = null;
		
		// Only a null convertView is inflated, with no parent; a recycled row is reused, so every
		// text and the color below are set again and no earlier row's content survives.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.conversation_search_list_item, null);
		}

		conversation_thread_subject = (TextView) convertView
				.findViewById(R.id.conversation_thread_subject);
		conversation_msg = (TextView) convertView
				.findViewById(R.id.conversation_msg);
		conversation_msg.setTextColor(Color.parseColor("#088A29"));
		
		conversation_thread_subject.setText(conversationMessage.getSubject());
		// There are three row kinds. A participant match shows a sentence built from the comma
		// list. A thread match moves the subject into the message line and blanks the subject
		// line. Any other match shows the message body cut down around the keyword.
		if(conversationMessage.isParticipant()==true){
			conversation_msg.setText(Html.fromHtml(matchReplace(formatParticipantString(conversationMessage.getParticipantString()), inputText)));
		}
		else if(conversationMessage.isMsgThread()==true){
			conversation_msg.setText(Html.fromHtml(matchReplace(conversationMessage.getSubject(), inputText)));
			conversation_thread_subject.setText("");
		}
		else{
			conversation_msg.setText(Html.fromHtml(matchReplace(filterString(conversationMessage.getText(), inputText), inputText)));
		}

		return convertView;
	}
	// Wraps every case-insensitive match in underline/bold tags and encodes the rest, so that only
	// the inserted tags are markup
	private String matchReplace(String msg, String inputText){
		// Pattern.quote makes the search text literal, so characters such as '.' or '(' match
		// themselves, and the matched text keeps its own case. Example: "Tom & Abby" searched for
		// "ab" gives "Tom &amp; <u><b>Ab</b></u>by".
		Matcher m = Pattern.compile(Pattern.quote(inputText), Pattern.CASE_INSENSITIVE).matcher(msg);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while(m.find()){
			sb.append(TextUtils.htmlEncode(msg.substring(last, m.start())));
			sb.append("<u><b>").append(TextUtils.htmlEncode(m.group())).append("</b></u>");
			last = m.end();
		}
		sb.append(TextUtils.htmlEncode(msg.substring(last)));
		return sb.toString();
	}
	/**
	 * Splits on commas without trimming. "Ann,Bob,Cy" gives "Ann, Bob and Cy are among the
	 * participants." Two names give "Ann and Bob are among the participants." One name, or an
	 * empty string (which splits into one empty element), gives "... is a participant."
	 */
	public static String formatParticipantString(String participants){
		String participantsFormatString="";
		String[] participantStringArray = participants.split(",");
		if(participantStringArray.length==1){
			participantsFormatString=participantStringArray[0]+" is a participant.";
		}
		else if(participantStringArray.length==2){
				participantsFormatString=participantStringArray[0]+" and "+participantStringArray[1]+" are among the participants.";
		}
		else if(participantStringArray.length>2){
				// Each name except the last two is followed by ", ", the second to last by " and
				// ", and the last by the closing phrase.
				for(int i=0;i<participantStringArray.length;i++){
					if(i==participantStringArray.length-1){
						participantsFormatString=participantsFormatString+participantStringArray[i]+" are among the participants.";
					}
					else if(i==participantStringArray.length-2){
						participantsFormatString=participantsFormatString+participantStringArray[i]+" and ";
					}
					else{
						participantsFormatString=participantsFormatString+participantStringArray[i]+", ";
					}
			}
		}
		
		return participantsFormatString;
	}
	/**
	 * matchString is used as a regular expression with an inline case-insensitive flag, and each
	 * match is replaced by matchString itself in bold underline, so the matched text's own case is
	 * not kept.
	 */
	public static String formatFilteredString(String originalString, String matchString){
		originalString=originalString.replaceAll("(?i)"+matchString,"<u><b>"+matchString+"</b></u>");
		return originalString;
	}
	// Shortens long texts to about 30 characters around the keyword
	public static String filterString(String inputString, String keyword){
		if(inputString.length()<30)
		{
			return inputString;
		}
		else{
			// The prefix is everything before the first exact, case-sensitive occurrence of
			// keyword, and the remainder is everything after it.
			int iPosition = inputString.indexOf(keyword);
			String strPre = getPreString(iPosition, inputString);
			String strRemaining = getRemainingString(iPosition, inputString, keyword);
			// Keyword near the start: keep the whole prefix and trim the remainder to what is left
			// of 30 characters. Example: a 40-char text with a 4-char keyword at index 5 gives
			// freeLength 30-(5+4)=21, so the 31-char remainder is cut to 21 chars plus " ...".
			if(iPosition<=10){
				int freeLength =30-(strPre.length()+keyword.length());
				if(freeLength>0){
					if(strRemaining.length()>freeLength){
						strRemaining=strRemaining.substring(0,freeLength)+" ...";
					}
				}
				else{
					strRemaining="";
				}
			}else if(iPosition<=10){
				strRemaining="";
				strPre="";
			}
			else{
				// Keyword further in: the prefix keeps its last 11 characters behind "... ".
				// Example: a keyword at index 20 gives substring(9) of the 20-char prefix, so
				// strPre is 15 chars and freeLength is 30-(15+keyword length).
				strPre = "... "+ strPre.substring(strPre.length()-1-10); 
				int freeLength =30-(strPre.length()+keyword.length());
				if(freeLength>0){
					if(strRemaining.length()>freeLength){
						strRemaining=strRemaining.substring(0,freeLength)+" ...";
					}
				}
				else{
					strRemaining="";
				}
			}
			return strPre+keyword+strRemaining;
		}
	}
	public static String getRemainingString(int position, String msg, String keyword){
		// Everything after the keyword; position plus keyword length must not exceed msg's length,
		// or substring throws.
		String remainingString=msg.substring(position+keyword.length(), msg.length());
		return remainingString;
	}
	public static String getPreString(int position, String msg){
		String preString="";
		// Zero and negative positions both yield an empty prefix.
		if(position<=0){
			preString = "";
		}
		else {
			preString = msg.substring(0, position);
		}
		return preString;	
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		return this.listDataChild.get(this.listDataHeader.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		String headerTitle = (String) getGroup(groupPosition);

		// Same recycling rule as child rows: inflate only when convertView is null, then set the
		// bold title on every call.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(
					R.layout.search_conversation_expandablelist_header, null);
		}

		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.lblListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(headerTitle);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
