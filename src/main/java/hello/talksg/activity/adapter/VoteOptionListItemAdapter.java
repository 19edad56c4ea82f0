/*
 * Feeds an expandable list in which each group row is one vote option and its children are the
 * people who chose it. Enterprise options (EnVoteOption) list EnterpriseResponder children, and
 * plain options (VoteOption) list recipient strings. setData stores the options and resolves their
 * vote thread from the first option. That thread decides whether rows show a Vote/Unvote button
 * and where the video icon sits. A vote click packs the thread, option and both handlers into a
 * map, mirrors them into vvHandler's params and runs a MessageProcessingTask, so setPdHandler and
 * setVvHandler must be called before any click.
 */
package hello.talksg.activity.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import hello.talksg.R;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.task.MessageProcessingTask;
import hello.talksg.activity.ui.MyFontTextView;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.entity.BaseVoteOption;
import hello.talksg.entity.BaseVoteThread;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.VoteOption;
import hello.talksg.entity.dao.enterprise.EnVoteOption;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseResponder;
import hello.talksg.util.EnAddressBookCacheUtil;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class VoteOptionListItemAdapter extends BaseExpandableListAdapter {

	@SystemService
	protected LayoutInflater inflater;
	@Bean
	protected ContactHelper contactHelper;
	@Bean
	protected VoteHelper voteHelper;
	@Bean
	protected EnVoteHelper enVoteHelper;
	@Bean
	protected EnAddressBookCacheUtil enAddressBookCacheUtil;
	@RootContext
	protected Context context;

	/**
	 * Each element is one group row. The thread is resolved from element 0 only, so the list is
	 * expected to hold options of a single vote.
	 */
	private List<BaseVoteOption> data;
	/**
	 * Cached by setData. It is null for an empty list or when enVoteHelper is missing, and then
	 * group rows skip all vote-button binding.
	 */
	private BaseVoteThread bvThread;
	private Handler pdHandler;
	private AbstractHandler vvHandler;

	public List<BaseVoteOption> getData() {
		return data;
	}

	/**
	 * Replaces the rows and re-resolves bvThread, so its closed flag and my-choices list are read
	 * at this moment; redrawing the list is left to the caller.
	 */
	public void setData(final List<BaseVoteOption> bVOptions) {
		this.data = bVOptions;

		bvThread = getVoteThread();
	}

	public Handler getPdHandler() {
		return pdHandler;
	}

	public void setPdHandler(final Handler pdHandler) {
		this.pdHandler = pdHandler;
	}

	public AbstractHandler getVvHandler() {
		return vvHandler;
	}

	public void setVvHandler(final AbstractHandler vvHandler) {
		this.vvHandler = vvHandler;
	}

	/**
	 * Returns null for a null or empty list. Otherwise the runtime type of option 0 picks the
	 * enterprise or plain helper, and the thread is looked up by that option's vote id.
	 */
	private BaseVoteThread getVoteThread() {
		if (data == null || data.size() == 0) {
			return null;
		}

		if (enVoteHelper == null) {
			return null;
		}

		BaseVoteOption bVOption = data.get(0);
		if (bVOption instanceof EnVoteOption)
			return enVoteHelper.getVoteThreadById(bVOption.getVoteId());
		else
			return voteHelper.getVoteThreadById(bVOption.getVoteId());

	}

	/**
	 * Returns an EnterpriseResponder for enterprise options or a recipient string for plain ones.
	 * A group or child position past the end yields null instead of an index exception.
	 */
	@Override
	public Object getChild(final int groupPosition, final int childPosition) {

		if (groupPosition >= data.size())
			return null;

		BaseVoteOption op = data.get(groupPosition);
		if (op instanceof EnVoteOption) {

			ArrayList<EnterpriseResponder> erArray = ((EnVoteOption) op)
					.getResponders();
			if (childPosition >= erArray.size())
				return null;

			return erArray.get(childPosition);

		} else {
			String[] recipArray = ((VoteOption) op).getRecipArray();
			if (childPosition >= recipArray.length)
				return null;

			return recipArray[childPosition];

		}
	}

	/**
	 * Holds the child row's views in the row tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ChildViewHolder {
		private ImageView img;
		private MyFontTextView name;
		private MyFontTextView ccLinkLabel;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View view, final ViewGroup parent) {

		ChildViewHolder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.option_list_child_view, parent,
					false);

			holder = new ChildViewHolder();
			holder.img = (ImageView) view.findViewById(R.id.iv_op_list_child_pic);
			holder.name = (MyFontTextView) view
					.findViewById(R.id.tv_op_list_child_name);
			holder.ccLinkLabel = (MyFontTextView) view
					.findViewById(R.id.tv_op_list_child_cclinklabel);
			// Set only when the row is inflated; every enterprise bind below sets the visibility
			// again.
			holder.ccLinkLabel.setVisibility(View.INVISIBLE);

			view.setTag(holder);
		} else {
			holder = (ChildViewHolder) view.getTag();
		}

		Object obj = getChild(groupPosition, childPosition);

		if (obj instanceof EnterpriseResponder) {
			EnterpriseResponder er = (EnterpriseResponder) obj;

			// A getCorg() of 1 marks a group responder. If 3 of a group's 10 members voted,
			// getVoteSize gives 3, the group duo's size gives 10, and the row reads "Name (3/10)"
			// with no link label.
			if (er.getCorg() == 1) {
				String gName = er.getName();
				int size = er.getVoteSize();
				int total = er.getGroupDuo().getSize();
				holder.name.setText(gName + " (" + size + "/" + total + ")");
				holder.ccLinkLabel.setTextColor(context.getResources().getColor(R.color.light_grey));
				holder.ccLinkLabel.setVisibility(View.GONE);
			} else {
				// The current namespace's own id is matched against the responder's contact id, so
				// the viewer sees "You" instead of their own name.
				String selfCid = TsCacheHelper_.getInstance_(context)
						.getCurrentNs(false).getMyId();
				
				boolean isMe = selfCid.equals(er.getContactId());
				if (isMe) {
					holder.name.setText("You");
				} else {

					holder.name.setText(er.getName());
				}

				// A link label appears only for other people whose contact id is in the enterprise
				// address-book cache. The first cached duo's alias becomes the label text.
				if (!isMe && enAddressBookCacheUtil.getEnLinkedContactDuosCache().containsKey(er.getContactId())){

					List<EnterpriseLinkedContactDuo> liDuos = (List<EnterpriseLinkedContactDuo>) enAddressBookCacheUtil.getEnLinkedContactDuosCache()
							.get(er.getContactId());
					TalkSGUtil.prepareLabelWithEnLinkedContactAlias(liDuos, holder.ccLinkLabel, liDuos.get(0).getLabelAlias(), context);
				} else {
					holder.ccLinkLabel.setTextColor(context.getResources().getColor(R.color.light_grey));
					holder.ccLinkLabel.setVisibility(View.GONE);
				}
			}

			holder.img.setImageResource(R.drawable.contacts);
		} else {
		    String rec = (String) obj;
            // determine whether you (in any form) is voted
            if (TalkSGUtil.hasInCommon(TsCacheHelper_.getInstance_(context).getUserMobile(), rec)) {
                holder.name.setText("You");
                holder.img.setImageResource(R.drawable.contacts);
            } else {
                // Looks the phone up among contacts; the first match supplies the name and photo.
                // With no match, the raw recipient string and the default icon are shown.
                List<Contact> contactLi = contactHelper.getContactsByCanonicalPhone(rec);
                if (contactLi == null || contactLi.size() == 0) {
                    holder.name.setText(rec);
                    holder.img.setImageResource(R.drawable.contacts);
                } else {
                    Contact c = contactLi.get(0);
                    holder.name.setText(c.getDisplayName());
                    byte[] photo = c.getPhoto();
                    if (photo != null) {
                        holder.img.setImageBitmap(ImageUtil
                                .decodeByteArray(photo));
                    } else {
                        holder.img.setImageResource(R.drawable.contacts);
                    }
                }
	         }
		}
		

		return view;
	}

	/**
	 * Follows the same two shapes as getChild. A null responder list or recipient array counts as
	 * zero children.
	 */
	@Override
	public int getChildrenCount(final int groupPosition) {
		if (groupPosition >= data.size())
			return 0;

		BaseVoteOption op = data.get(groupPosition);
		if (op instanceof EnVoteOption) {
			EnVoteOption op2 = (EnVoteOption)op;
			if (op2.getResponders() == null)
				return 0;

			return op2.getResponders().size();
		} else {
			VoteOption op2 = (VoteOption)op;
			if (op2.getRecipArray() == null)
				return 0;
			return op2.getRecipArray().length;
		}
	}

	/**
	 * Every child and group id is 0 and hasStableIds is false, so the list cannot key rows by id.
	 */
	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		return 0;
	}

	@Override
	public Object getGroup(final int groupPosition) {
		return data.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return data.size();
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return 0;
	}

	/**
	 * Holds the group row's views in the row tag; the same view is reused across options as the
	 * list scrolls.
	 */
	static class GroupViewHolder {
		private MyFontTextView name;
		private MyFontTextView summary;
		private Button vote;
		private ImageView open;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View view, final ViewGroup parent) {
		GroupViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.option_list_group_view, parent,
					false);

			holder = new GroupViewHolder();
			holder.name = (MyFontTextView) view
					.findViewById(R.id.tv_op_list_group_name);
			holder.summary = (MyFontTextView) view
					.findViewById(R.id.tv_op_list_group_summary);
			holder.vote = (Button) view.findViewById(R.id.ib_op_list_group);
			holder.open = (ImageView) view.findViewById(R.id.ib_op_list_group_open);

			view.setTag(holder);
		} else {
			holder = (GroupViewHolder) view.getTag();
		}

		// Final because the click listeners created below capture this option.
		final BaseVoteOption bOption = data.get(groupPosition);
		holder.name.setText(bOption.getText());
		
		// A collapsed row clamps the option text to 40dp, while an expanded row wraps to show all
		// of it. The minimum height keeps 40dp as the floor in both states.
		ViewGroup.LayoutParams lp1 = holder.name.getLayoutParams();
		lp1.height = isExpanded ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) TalkSGUtil.convertDpToPixel(40, context);
		holder.name.setLayoutParams(lp1);
		holder.name.setMinHeight((int) TalkSGUtil.convertDpToPixel(40, context));
		
		// The video-open icon shows only when the option has a URL.
		if (bOption.getUrl() == null) {
			holder.open.setVisibility(View.GONE);			
		} else {
			holder.open.setVisibility(View.VISIBLE);
		}

		// option type 21: enterprise vote option
		if (bOption.getVoteOptionType() == 21) {
			// The enterprise summary counts unique individuals, for example "4 unique vote(s)".
			int size = ((EnVoteOption)bOption).getUniqueIndividualCount();
			holder.summary
					.setText(size + " unique vote(s)");
		} else {
			VoteOption op = (VoteOption) bOption;

			// Example: with count 3 and responders "p1,p2,p3", where the user's mobile is not
			// among them, p1 is resolved to a display name and the summary reads "(3) Name and 2
			// others". If the user's mobile is among them, it reads "(3) You and 2 others".
			if (op.getCount() > 0) {
				StringBuilder builder = new StringBuilder();
				builder.append("(").append(op.getCount()).append(") ");

				// determine whether you (in any form) is voted
                if (TalkSGUtil.hasInCommon(TsCacheHelper_.getInstance_(context).getUserMobile(), op.getResponders())) {
                    builder.append("You");
                    if (op.getCount() > 1) {
                        builder.append(" and ").append(op.getCount() - 1)
                                .append(" others");
                    }
                } else {
					String responders = op.getResponders();
                    int indexOfComma = responders.indexOf(",");
                    // With no comma there is one responder, so no "others" suffix is added.
                    if (indexOfComma < 0) {
                        String displayName = contactHelper.getFirstDisplayNameByPhone(responders);
                        builder.append(displayName);
                    } else {
                        responders = responders.substring(0, indexOfComma);
                        String displayName = contactHelper.getFirstDisplayNameByPhone(responders);
					    builder.append(displayName);
                        builder.append(" and ").append(op.getCount() - 1)
                                        .append(" others");
                    }
					
				}
				holder.summary.setText(builder.toString());
			} else {
				holder.summary.setText("(0) No votes");
			}
		}

		// Without a resolved thread, binding stops after the text, summary and icon visibility.
		if (bvThread == null) {
			return view;
		}
		// For a closed vote the button is hidden, so the video icon is pinned to the parent's
		// right edge instead of sitting beside the button.
		if (bvThread.isClosed()) {
			holder.vote.setVisibility(View.GONE);
			if (bOption.getUrl() != null) {
				// Opens the URL as video through ACTION_VIEW. If no app can handle it, a short
				// toast is shown instead of letting ActivityNotFoundException escape.
				holder.open.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri myUri = Uri.parse(bOption.getUrl());

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(myUri, "video/*");
						try {
							VoteOptionListItemAdapter.this.context
									.startActivity(intent);
						} catch (ActivityNotFoundException ex) {
							TalkSGUtil.postToastMessage(
									VoteOptionListItemAdapter.this.context,
									"Unable to open video", Toast.LENGTH_SHORT);
						}
					}
				});
				
				RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams((int)TalkSGUtil.convertDpToPixel(48, context), (int)TalkSGUtil.convertDpToPixel(44, context));
				// For rules that take no anchor view, -1 is RelativeLayout.TRUE.
				alp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				alp.addRule(RelativeLayout.ALIGN_TOP, holder.name.getId());
				alp.rightMargin = (int)TalkSGUtil.convertDpToPixel(4, context);
				holder.open.setLayoutParams(alp);
			}
		} else {
			// For an open vote the button is shown, and the icon is placed to its left and aligned
			// with the option text's top.
			holder.vote.setVisibility(View.VISIBLE);
			if (bOption.getUrl() != null) {
				holder.open.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri myUri = Uri.parse(bOption.getUrl());

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(myUri, "video/*");
						try {
							VoteOptionListItemAdapter.this.context
									.startActivity(intent);
						} catch (ActivityNotFoundException ex) {
							TalkSGUtil.postToastMessage(
									VoteOptionListItemAdapter.this.context,
									"Unable to open video", Toast.LENGTH_SHORT);
						}
					}

				});

				RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams((int)TalkSGUtil.convertDpToPixel(48, context), (int)TalkSGUtil.convertDpToPixel(44, context));
				alp.addRule(RelativeLayout.LEFT_OF, holder.vote.getId());
				alp.addRule(RelativeLayout.ALIGN_TOP, holder.name.getId());
				alp.rightMargin = (int)TalkSGUtil.convertDpToPixel(4, context);
				holder.open.setLayoutParams(alp);
			}
			
			// The label depends on whether this option's id is in the thread's my-choices list.
			// The click handler below does not branch on it and passes the same parameters either
			// way.
			List<String> myChoices = bvThread.getMyChoices();
			if (myChoices != null && myChoices.contains(bOption.getOptionId())) {
				holder.vote.setText("Unvote");
				holder.vote.setBackgroundResource(R.drawable.bg_un_vote);
			} else {
				holder.vote.setText("Vote");
				holder.vote.setBackgroundResource(R.drawable.bg_vote);
			}

			holder.vote.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// enterprise votes may limit how many options can be chosen
					List<String> myChoices = bvThread.getMyChoices();
                    // The cap applies only when adding a choice not yet made on an EnVoteThread.
                    // For example, with maxSelect 2 and two choices already held, a third is
                    // refused with a dialog; a maxSelect of 0 or less skips the check.
                    if (myChoices != null && !myChoices.contains(bOption.getOptionId())
                            && bvThread instanceof EnVoteThread) {
                        int maxSelect = ((EnVoteThread) bvThread).getMaxSelec();
                        if (maxSelect > 0 && myChoices.size() >= maxSelect) {
                            TalkSGUtil.showMessageDialog(context, null,
                                    "You can only select up to " + maxSelect + " options for this vote.");
                            return;
                        }
                    }

					// The thread's vote type picks the task_type value. The map carries the
					// thread, option and pdHandler to MessageProcessingTask.
					Map<String, Object> params = new HashMap<String, Object>();
				    if (bvThread.getVoteType() == 21) {
                        params.put("task_type", 252);
				    } else {
                        params.put("task_type", 152);
				    }

					params.put("vote", bvThread);
					params.put("option", bOption);
					params.put("pdHandler", pdHandler);

					// Writes the same entries into vvHandler's own params map, so vvHandler must
					// be set beforehand; each click overwrites the previous click's entries.
					vvHandler.getParams().put("vote", bvThread);
					vvHandler.getParams().put("option", bOption);
					vvHandler.getParams().put("pdHandler", pdHandler);

					params.put("vvHandler", vvHandler);

					new MessageProcessingTask(context).execute(params);
				}
			});
		}
		return view;
	}

	/**
	 * Matches the constant 0 ids returned above.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition,
			final int childPosition) {
		return true;
	}
}
