/*
 * Turns chat-SDK Message objects into the app's MyMessage, MyConversation and MyMessageContent
 * objects, and builds a readable digest string for each message. convert first copies the
 * message's metadata and sets a default digest, then runs one separate instanceof block per
 * content type. Each block copies that type's fields and may replace the digest. Some blocks read
 * user, group and member names from the ChatManager singleton. convertList and convertConversation
 * wrap the same mapping for lists and for a bare conversation.
 */
package uni.dcloud.jwell.im;

import android.util.Base64;

import cn.wildfirechat.message.CardMessageContent;
import cn.wildfirechat.message.CustomMessageContentDingDan;
import cn.wildfirechat.message.CustomMessageContentShangPin;
import cn.wildfirechat.message.CustomNotification;
import cn.wildfirechat.message.JWellApplicationNotificationContent;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.PanCustomizeMessageContent;
import cn.wildfirechat.message.StickerMessageContent;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.message.notification.AddGroupMemberNotificationContent;
import cn.wildfirechat.message.notification.ChangeGroupNameNotificationContent;
import cn.wildfirechat.message.notification.ChangeGroupPortraitNotificationContent;
import cn.wildfirechat.message.notification.CreateGroupNotificationContent;
import cn.wildfirechat.message.notification.GroupAllowMemberNotificationContent;
import cn.wildfirechat.message.notification.GroupMuteMemberNotificationContent;
import cn.wildfirechat.message.notification.GroupMuteNotificationContent;
import cn.wildfirechat.message.notification.KickoffGroupMemberNotificationContent;
import cn.wildfirechat.message.notification.NotificationMessageContent;
import cn.wildfirechat.message.notification.QuitGroupNotificationContent;
import cn.wildfirechat.message.notification.RecallMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers with no fields of their own; apart from the arguments, convert reads only what
 * ChatManager.Instance() returns.
 */
public class ConvertMessageUtils {

	/**
	 * Builds a new MyMessage and MyMessageContent for one message and attaches the content only at
	 * the end. The digest is set first by the common rules and can then be overwritten by any
	 * matching content block, so the last block that writes msg.digest decides it.
	 */
	public static MyMessage convert(Message message){
		MyMessage msg = new MyMessage();
		MyMessageContent content = new MyMessageContent();
		msg.messageId = message.messageId;
		msg.messageUid = message.messageUid;
		msg.sender = message.sender;
		msg.toUsers=message.toUsers;
		// Direction and status are copied only when present, so a null enum leaves the MyMessage
		// fields at their defaults.
		if(message.direction!=null){
			msg.direction = message.direction.value();
		}
		if(message.status!=null){
			msg.status = message.status.value();
		}
		msg.serverTime = message.serverTime;

		// Stays empty unless the group branch below finds the sender's user info; the
		// PanCustomizeMessageContent digests further down reuse it as a prefix.
		String name = "";

		if(message.conversation==null || message.conversation.line==40) {
			msg.digest = message.digest();
		}else if(!(message.content instanceof NotificationMessageContent) && message.conversation.type==Conversation.ConversationType.Group && !message.sender.equals(ChatManager.Instance().getUserId())){
			UserInfo userInfo = ChatManager.Instance().getUserInfo(  message.sender ,false);
			if(userInfo!=null){
				name = userInfo.displayName + ":";
			}
			msg.digest = name + message.digest();
		} else {
			msg.digest = message.digest();
		}

		// msg.conversation is only filled when the source has one; otherwise it is left
		// unassigned.
		if(message.conversation!=null){
			msg.conversation = new MyConversation(message.conversation.type, message.conversation.target, message.conversation.line);
		}

		// The type checks are independent ifs, not an else-if chain. If content matches several
		// types, later blocks overwrite the fields and digest set by earlier ones.
		if(message.content instanceof TextMessageContent) {
			content.content = ((TextMessageContent) message.content).getContent();
			content.customContent = ((TextMessageContent) message.content).customContent;
			content.contentType=((TextMessageContent) message.content).getMessageContentType();
			content.mentionedTargets=((TextMessageContent) message.content).mentionedTargets;
			content.mentionedType=((TextMessageContent) message.content).mentionedType;
			content.extra = ((TextMessageContent) message.content).extra;
		}
		if(message.content instanceof CreateGroupNotificationContent){
			content.groupId = ((CreateGroupNotificationContent)message.content).groupId;
			content.groupName = ((CreateGroupNotificationContent)message.content).groupName;

			content.creator = ((CreateGroupNotificationContent)message.content).creator;
			content.contentType=((CreateGroupNotificationContent)message.content).getMessageContentType();
			if(message.conversation!=null && message.conversation.line==40){
				if(((CreateGroupNotificationContent)message.content).fromSelf){
					msg.digest = "欢迎使用协同号，连接服务商";
				}else{
					msg.digest = "欢迎使用协同号";
				}
			}else{
				if(((CreateGroupNotificationContent)message.content).fromSelf){
					msg.digest = "您发起了群聊" +content.groupName;
				}else{
					msg.digest = ChatManager.Instance().getUserDisplayName(content.creator) + "创建了"+content.groupName+"群聊，您已加入";
				}
			}

		}
		if(message.content instanceof QuitGroupNotificationContent){
			content.groupId = ((QuitGroupNotificationContent)message.content).groupId;
			content.contentType=((QuitGroupNotificationContent)message.content).getMessageContentType();
			content.quitMember = ((QuitGroupNotificationContent)message.content).operator;

			// The group name is read from getGroupInfo, and the result is dereferenced directly.
			content.groupName  = ChatManager.Instance().getGroupInfo( ((QuitGroupNotificationContent)message.content).groupId,false).name;
			if(message.conversation==null || message.conversation.line!=40){
				if(((QuitGroupNotificationContent)message.content).fromSelf){
					msg.digest = "您已退出" +content.groupName +"群";
				}else{
					msg.digest = ChatManager.Instance().getGroupMemberDisplayName(content.groupId,content.quitMember) + "已退出"+ content.groupName +"群";
				}
			}else{
				msg.digest = message.digest();
			}
		}
		if(message.content instanceof AddGroupMemberNotificationContent){
			content.groupId = ((AddGroupMemberNotificationContent)message.content).groupId;
			content.contentType=((AddGroupMemberNotificationContent)message.content).getMessageContentType();
			content.invitor = ((AddGroupMemberNotificationContent)message.content).invitor;
			content.invitees = ((AddGroupMemberNotificationContent)message.content).invitees;
			if(message.conversation==null || message.conversation.line!=40){
				msg.digest = ((AddGroupMemberNotificationContent)message.content).formatNotification(message);
			}else{
				msg.digest = "欢迎使用协同号，连接服务商";
			}
		}
		if(message.content instanceof KickoffGroupMemberNotificationContent){
			content.groupId = ((KickoffGroupMemberNotificationContent)message.content).groupId;
			content.contentType=((KickoffGroupMemberNotificationContent)message.content).getMessageContentType();
			content.operateUser = ((KickoffGroupMemberNotificationContent)message.content).operator;
			content.kickedMembers = ((KickoffGroupMemberNotificationContent)message.content).kickedMembers;
			msg.digest = ((KickoffGroupMemberNotificationContent)message.content).formatNotification(message);
		}
 		// Rename and portrait notifications only get contentType 1005; no other fields are copied
 		// and the earlier digest remains.
 		if(message.content instanceof ChangeGroupNameNotificationContent){
			content.contentType=1005;

		}
		if(message.content instanceof ChangeGroupPortraitNotificationContent){
			content.contentType=1005;
		}



		if(message.content instanceof  CustomNotification){
			content.content = ((CustomNotification) message.content).getContent();
			content.contentType=((CustomNotification) message.content).getMessageContentType();
			content.mentionedTargets=((CustomNotification) message.content).mentionedTargets;
			content.mentionedType=((CustomNotification) message.content).mentionedType;
			content.extra = ((CustomNotification) message.content).extra;
		}

		// The payload is a JSON string parsed into ZdyMessage. localPath, thumbnailBytes, extra
		// and contentType come from the content object itself, not from the JSON.
		if(message.content instanceof  PanCustomizeMessageContent){
			PanCustomizeMessageContent panContent = (PanCustomizeMessageContent) message.content;
			String jsonStr  =  panContent.getContent();
			// If parsing or copying throws, the stack trace is printed and the fields assigned
			// before the failure are kept. The digest switch below still runs on whatever
			// messageContentType then holds.
			try{
				ZdyMessage zdy = JSON.parseObject(jsonStr, ZdyMessage.class);
				content.remoteUrl = zdy.remoteUrl;
				content.localPath = ((PanCustomizeMessageContent) message.content).localPath;
				content.messageContentType = zdy.messageContentType;
				content.duration = zdy.duration;
				content.name = zdy.name;
				content.size = zdy.size;
				content.width = zdy.width;
				content.height = zdy.height;
				content.typeName  = zdy.typeName;
				content.thumbnailWidth = zdy.thumbnailWidth;
				content.thumbnailHeight = zdy.thumbnailHeight;
				// String concatenation turns the value into text; for example, true becomes
				// "true".
				content.isCloudMessage = ""+zdy.isCloudMessage;
				content.imgaeString = zdy.imgaeString;
				content.fileId = zdy.fileId;
				content.thumbnailBytes = panContent.thumbnailBytes;
				// The thumbnail becomes Base64 text only when the bytes are non-null and
				// non-empty; otherwise it is the empty string, never null.
				if(panContent.thumbnailBytes!=null && panContent.thumbnailBytes.length>0){
					content.thumbnail  = Base64.encodeToString(panContent.thumbnailBytes,Base64.DEFAULT);
				}else{
					content.thumbnail  = "";
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			// The digest is picked from messageContentType. For example, name "Alice:", type 1004
			// and file name "a.pdf" give "Alice:[文件]a.pdf". 1005 clears the digest, and any value
			// not listed keeps the digest set earlier.
			if(content.messageContentType==1002){
				msg.digest = name + "[图片]";
			}else if(content.messageContentType==1003){
				msg.digest = name + "[语音]";
			}else if(content.messageContentType==1004){
				msg.digest = name + "[文件]"+content.name;
			}else if(content.messageContentType==1005){
				msg.digest = "";
			}else if(content.messageContentType==1006){
				msg.digest = name + "[视频]";
			}

			// These two assignments sit outside the try block, so they are filled even when the
			// JSON fails to parse.
			content.extra = ((PanCustomizeMessageContent) message.content).extra;
			content.contentType=((PanCustomizeMessageContent) message.content).getMessageContentType();
		}



		if(message.content instanceof  CustomMessageContentDingDan){
			content.content = ((CustomMessageContentDingDan) message.content).getContent();
			content.contentType=((CustomMessageContentDingDan) message.content).getMessageContentType();
			content.mentionedTargets=((CustomMessageContentDingDan) message.content).mentionedTargets;
			content.mentionedType=((CustomMessageContentDingDan) message.content).mentionedType;
			content.extra = ((CustomMessageContentDingDan) message.content).extra;
		}


		if(message.content instanceof  CustomMessageContentShangPin){
			content.content = ((CustomMessageContentShangPin) message.content).getContent();
			content.contentType=((CustomMessageContentShangPin) message.content).getMessageContentType();
			content.mentionedTargets=((CustomMessageContentShangPin) message.content).mentionedTargets;
			content.mentionedType=((CustomMessageContentShangPin) message.content).mentionedType;
			content.extra = ((CustomMessageContentShangPin) message.content).extra;
		}


		//JWellApplicationMessageType
		if(message.content instanceof JWellApplicationNotificationContent){
			// Copies the application fields only; no digest is written, so the one chosen at the
			// top stays.
			content.contentType =  ((JWellApplicationNotificationContent)message.content).getMessageContentType();
			content.appUid = ((JWellApplicationNotificationContent)message.content).appUid;
			content.appLogo = ((JWellApplicationNotificationContent)message.content).appLogo;

			content.appName = ((JWellApplicationNotificationContent)message.content).appName;
			content.messageContent  = ((JWellApplicationNotificationContent)message.content).messageContent;
			content.messageContentType = ((JWellApplicationNotificationContent)message.content).messageContentType;


		}



		if(message.content instanceof RecallMessageContent){
			// The recalled message uid is stored as a string through concatenation.
			content.messageUid=""+((RecallMessageContent)message.content).getMessageUid();
			content.contentType=((RecallMessageContent)message.content).getMessageContentType();
			content.operatorId = ((RecallMessageContent)message.content).getOperatorId();
			content.originalSender = ((RecallMessageContent)message.content).getOriginalSender();
			content.originalContentType = ((RecallMessageContent)message.content).getOriginalContentType();
			content.originalSearchableContent = ((RecallMessageContent)message.content).getOriginalSearchableContent();
			content.originalContent = ((RecallMessageContent)message.content).getOriginalContent();
			content.originalExtra = ((RecallMessageContent)message.content).getOriginalExtra();
			content.originalMessageTimestamp = ((RecallMessageContent)message.content).getOriginalMessageTimestamp();
			if(message.conversation!=null && message.conversation.line==40 && !content.operatorId.equals(ChatManager.Instance().getUserId())){
				// 协同号处理：
				GroupInfo info = ChatManager.Instance().getGroupInfo(message.conversation.target,false);
				if(info!=null) {
					msg.digest = info.name + " 撤回了一条消息";
				}
			}
		}

		// Maps operator to creator and memberIds to targetIds; the digest is not changed here.
		if(message.content instanceof GroupMuteMemberNotificationContent) {
			content.groupId = ((GroupMuteMemberNotificationContent) message.content).groupId;
			content.contentType = ((GroupMuteMemberNotificationContent) message.content).getMessageContentType();
			content.creator = ((GroupMuteMemberNotificationContent) message.content).operator;
			content.type = ((GroupMuteMemberNotificationContent) message.content).type;
			content.targetIds = ((GroupMuteMemberNotificationContent) message.content).memberIds;
		}




		// Sticker content keeps its text and remote URL; the digest stays as set at the top.
		if(message.content instanceof StickerMessageContent){
			content.contentType =  ((StickerMessageContent)(message.content)).getMessageContentType();
			content.content = ((StickerMessageContent) message.content).content;
			content.remoteMediaUrl = ((StickerMessageContent) message.content).remoteMediaUrl;
		}


		if(message.content instanceof CardMessageContent){
			// type is forced to 0 for cards, and the card's display name is stored in name.
			content.targetId = ((CardMessageContent)message.content).getTarget();
			content.type = 0;
			content.contentType =  ((CardMessageContent)message.content).getMessageContentType();
			content.portrait =  ((CardMessageContent)message.content).getPortrait();
			content.name =  ((CardMessageContent)message.content).getDisplayName();
			// Fetched for every card but read only in the group branch below.
			UserInfo userInfo = ChatManager.Instance().getUserInfo(  message.sender ,false);
			/**
			 * 名片摘要：群聊中他人发送的名片带上发送者名称
			 */
			if(message.conversation!=null && message.conversation.type==Conversation.ConversationType.Group && (!message.sender.equals(ChatManager.Instance().getUserId()))){
				msg.digest = userInfo.displayName + ":[个人名片]"+ ((CardMessageContent)message.content).getDisplayName() ;
			}else{
				msg.digest = "[个人名片]"+ ((CardMessageContent)message.content).getDisplayName() ;
			}
		}


		//全员禁言通知的摘要
		if(message.content instanceof GroupMuteNotificationContent){
			content.groupId = ((GroupMuteNotificationContent)message.content).groupId;
			content.contentType=((GroupMuteNotificationContent)message.content).getMessageContentType();
			content.creator = ((GroupMuteNotificationContent)message.content).operator;
			content.type = ((GroupMuteNotificationContent)message.content).type;
			StringBuilder sb = new StringBuilder();
			if(message.conversation!=null && message.conversation.line==40 && content.type==0){ // 协同号处理：
				sb.append("欢迎使用协同号，连接服务商");
			}else{
				if(message.conversation!=null && message.conversation.line==40){
					GroupInfo info = ChatManager.Instance().getGroupInfo(message.conversation.target,false);
					sb.append( info.name);
				}else{
					if(((GroupMuteNotificationContent)message.content).fromSelf){
						sb.append("你");
					}else{
						sb.append("群主");
					}
				}
				if(content.type==0){
					sb.append("关闭了全员禁言");
				}else{
					if(message.conversation!=null && message.conversation.line==40){
						sb.append("已关闭信息服务，暂无法连接");
					}else{
						sb.append("开启了全员禁言");
					}
				}
			}
			msg.digest = sb.toString();
		}


		// The digest lists affected members and ends with "禁言" for type 0, or "解除禁言" for any other
		// type.
		if(message.content instanceof GroupAllowMemberNotificationContent){
			content.groupId = ((GroupAllowMemberNotificationContent)message.content).groupId;
			content.contentType=((GroupAllowMemberNotificationContent)message.content).getMessageContentType();
			content.creator = ((GroupAllowMemberNotificationContent)message.content).operator;
			content.type = ((GroupAllowMemberNotificationContent)message.content).type;
			content.targetIds = ((GroupAllowMemberNotificationContent)message.content).memberIds;
			StringBuilder sb = new StringBuilder();
			// A fromSelf notification gets a subject and a name list only when the current user is
			// the operator. Otherwise sb stays empty and the digest is just the final action word.
			if(((GroupAllowMemberNotificationContent)message.content).fromSelf){
				if(ChatManager.Instance().getUserId().equals(content.creator)){
					sb.append("你");
					sb.append("已将");
					if(content.targetIds!=null){
						// Past three members, only the first three names are shown. For example,
						// five targets A–E give " A、B、C 等5人". Three or fewer are all joined with
						// "、", so one target has no separator.
						if(content.targetIds.size()>3){
							sb.append(" ");
							for(int i=0;i<3;i++){
								sb.append(ChatManager.Instance().getGroupMemberDisplayName(content.groupId,content.targetIds.get(i)));
								if(i<2)
									sb.append("、");
							}
							sb.append(" ");
							sb.append("等");
							sb.append(content.targetIds.size());
							sb.append("人");
						}else{
							sb.append(" ");
							for(int i=0;i<content.targetIds.size();i++){
								sb.append(ChatManager.Instance().getGroupMemberDisplayName(content.groupId,content.targetIds.get(i)));
								if(content.targetIds.size()>1){
									if(i<content.targetIds.size()-1)
										sb.append("、");
								}
							}
						}
					}
					sb.append(" ");

				}
			}else{
				// With null targetIds nothing is appended. If the current user is among the
				// targets, the text addresses "你" and lists no names.
				if(content.targetIds!=null){
					if(content.targetIds.contains(ChatManager.Instance().getUserId())){
						sb.append("你");
						sb.append(" ");
						sb.append("已被群主");
					}else{
						sb.append("群主");
						sb.append("已将");
						sb.append(" ");
						if(content.targetIds.size()>3){
							for(int i=0;i<3;i++){
								sb.append(ChatManager.Instance().getGroupMemberDisplayName(content.groupId,content.targetIds.get(i)));
								if(i<2)
									sb.append("、");
							}
							sb.append(" ");
							sb.append("等");
							sb.append(content.targetIds.size());
							sb.append("人");
						}else{
							for(int i=0;i<content.targetIds.size();i++){
								sb.append(ChatManager.Instance().getGroupMemberDisplayName(content.groupId,content.targetIds.get(i)));
								if(content.targetIds.size()>1){
									if(i<content.targetIds.size()-1)
										sb.append("、");
								}
							}
						}
						sb.append(" ");
					}
				}
			}
			// This suffix is appended in every path, including when nothing was written before it.
			if(content.type==0){
				sb.append("禁言");
			}else{
				sb.append("解除禁言");
			}
			msg.digest = sb.toString();
		}


		// The content object is attached only after every block has had a chance to fill it.
		msg.content = content;
		return msg;
	}

	/**
	 * Always returns a new list, never null. Null or empty input gives an empty list, and the
	 * input order is kept one-to-one.
	 */
	public static List<MyMessage> convertList(List<Message> list){
		ArrayList<MyMessage> messages = new ArrayList<>();
		if(list==null || list.isEmpty()) {
			return messages;
		}else{
			for(int i=0;i<list.size();i++){
				messages.add(convert(list.get(i)));
			}
		}
		return messages;
	}


	/**
	 * Returns null for null input; otherwise copies type, target and line into a new
	 * MyConversation.
	 */
	public static MyConversation convertConversation(Conversation conversation){
		if(conversation==null){
			return null;
		}
		return new MyConversation(conversation.type,conversation.target,conversation.line);
	}

}
