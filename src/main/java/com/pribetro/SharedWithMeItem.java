/*
 * Holds one shared-with-me invitation and is filled field by field from SOAP properties through
 * setProperty. Each property name maps to one field, and values are converted by the helpers of
 * the superclass chain. mSize is set only through setSize and never from a SOAP property.
 */
package com.pribetro;

import java.util.Date;

import org.ksoap2.serialization.SoapPrimitive;

public class SharedWithMeItem extends AccountItem {

	private long mEntityId;
	private long mId;
	private short mEntityType;
	private Date mInviteTime;
	
	private boolean mActive;
	
	private String mInvitedEmail;
	private String mInviterEmail;
	private long mInviterUserId;
	
	private String mMessage;
	private String mName;
	/**
	 * Only WAITING and ACCEPTED are ever assigned here; UNKNOWN is never set by the shown code.
	 */
	public enum Status {
	    UNKNOWN,
	    WAITING,
	    ACCEPTED
	}
	
	/**
	 * Remains null until a "status" property of WAITING or ACCEPTED arrives.
	 */
	private Status mStatus;
	
	private long mSize;

	public boolean isActive() {
        return mActive;
    }

    public long getEntityId() {
        return mEntityId;
    }

    public short getEntityType() {
        return mEntityType;
    }

    public Date getInviteTime() {
        return mInviteTime;
    }

    public long getId() {
        return mId;
    }

    public String getInvitedEmail() {
        return mInvitedEmail;
    }

    public String getInviterEmail() {
        return mInviterEmail;
    }

    public long getInviterUserId() {
        return mInviterUserId;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getName() {
        return mName;
    }

    public long getSize() {
        return mSize;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setSize(long size) {
        mSize = size;
    }

    /**
     * Every item compares as equal, so a sort over these items keeps their existing relative
     * order.
     */
    @Override
	public int compareTo(RemoteFile file) {
		return 0;
	}

	@Override
	public void setProperty(String property, Object object) {
		if (object != null) {
			if (object instanceof SoapPrimitive) {
                // SOAP primitives are turned into plain strings first, so convertString and the
                // parse calls below see String input.
                object = ((SoapPrimitive)object).toString();
            }

			try {
                if (property.equals("status")) {
                    final String status = convertString(object);
                    // Any other status text leaves mStatus unchanged.
                    if( status.equals("WAITING"))
                        mStatus = Status.WAITING;
                    else
                    if( status.equals("ACCEPTED"))
                        mStatus = Status.ACCEPTED;
                }
                // Both "accepted" and "active" write mActive, so whichever of the two is set last
                // decides its value.
                if (property.equals("accepted")) mActive = convertBoolean(object);
                if (property.equals("inviteTime")) mInviteTime = convertDateFromString(object).getTime();
                if (property.equals("active")) mActive = convertBoolean(object);
                // Numeric text that fails to parse throws NumberFormatException, which is caught
                // below and leaves that field unchanged.
                if (property.equals("entityId")) mEntityId = Long.parseLong(object.toString());
                if (property.equals("id")) mId = Long.parseLong(object.toString());
                if (property.equals("entityType")) mEntityType = Short.parseShort(object.toString());
                if (property.equals("invitedEmail")) mInvitedEmail = convertString(object);
                if (property.equals("inviterEmail")) mInviterEmail = convertString(object);
                if (property.equals("inviterUserId")) mInviterUserId = Long.parseLong(object.toString());
                if (property.equals("message")) mMessage = convertString(object);
                if (property.equals("name")) mName = convertString(object);
            } catch (NumberFormatException ex) {
			    
			}
		}
	}

}
