/*
 * Receives an account-status record one property at a time through setProperty. Each incoming
 * value is unwrapped from SoapPrimitive to text and then converted by property name. Booleans and
 * strings use the inherited convertBoolean and convertString helpers, numbers use Long.parseLong,
 * and dates use convertDateFromString. Account.setInfo later reads the getters to update the
 * stored account.
 */
package com.pribetro;

import java.io.Serializable;
import java.util.Date;

import org.ksoap2.serialization.SoapPrimitive;

public class AccountInfo extends SoapSerializable implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean accountPremium;
	private long accountType;
	private boolean activeUser;
	private boolean banUser;
	private String email;
	private Date expirationDate;
	private long freeSpace;
	private Date lastLogin;
	private boolean lockUser;
	private long maxFileSize;
	private long notOwnedSizeLimit;
	private long ownedSizeLimit;
	private long spaceLimit;
	private boolean syncUser;
	private boolean trial;
	private boolean verified;

	@Override
	public void setProperty(String propName, Object value) {
		// A null value is skipped, so the field keeps its earlier value or its Java default.
		if (value == null) {
			return;
		}

		// Converting to text first lets the same conversions and parseLong handle wrapped and
		// plain values.
		if (value instanceof SoapPrimitive) {
			value = value.toString();
		}

		try {
			// Names not listed below fall through, and nothing is stored for them.
			if (propName.equals("accountPremium")) {
				this.accountPremium = convertBoolean(value);
			} else if (propName.equals("accountType")) {
				// For example, "1024" gives 1024, while non-numeric text throws
				// NumberFormatException. That exception is caught below and leaves the field
				// unchanged; other exceptions propagate.
				this.accountType = Long.parseLong(value.toString());
			} else if (propName.equals("activeUser")) {
				this.activeUser = convertBoolean(value);
			} else if (propName.equals("banUser")) {
				this.banUser = convertBoolean(value);
			} else if (propName.equals("email")) {
				this.email = convertString(value);
			} else if (propName.equals("expirationDate")) {
				this.expirationDate = convertDateFromString(value);
			} else if (propName.equals("freeSpace")) {
				this.freeSpace = Long.parseLong(value.toString());
			} else if (propName.equals("lastLogin")) {
				this.lastLogin = convertDateFromString(value);
			} else if (propName.equals("lockUser")) {
				this.lockUser = convertBoolean(value);
			} else if (propName.equals("maxFileSize")) {
				this.maxFileSize = Long.parseLong(value.toString());
			} else if (propName.equals("notOwnedSizeLimit")) {
				this.notOwnedSizeLimit = Long.parseLong(value.toString());
			} else if (propName.equals("ownedSizeLimit")) {
				this.ownedSizeLimit = Long.parseLong(value.toString());
			} else if (propName.equals("spaceLimit")) {
				this.spaceLimit = Long.parseLong(value.toString());
			} else if (propName.equals("syncUser")) {
				this.syncUser = convertBoolean(value);
			} else if (propName.equals("trial")) {
				this.trial = convertBoolean(value);
			} else if (propName.equals("verified")) {
				this.verified = convertBoolean(value);
			}
		} catch (NumberFormatException e) {
			// Do nothing.
		}
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public boolean isAccountPremium() {
		return this.accountPremium;
	}

	public boolean isActiveUser() {
		return this.activeUser;
	}

	public boolean isBanUser() {
		return this.banUser;
	}

	public long getFreeSpace() {
		return this.freeSpace;
	}

	public boolean isLockUser() {
		return this.lockUser;
	}

	public long getMaxFileSize() {
		return this.maxFileSize;
	}

	public long getNotOwnedSizeLimit() {
		return this.notOwnedSizeLimit;
	}

	public long getOwnedSizeLimit() {
		return this.ownedSizeLimit;
	}

	public long getSpaceLimit() {
		return this.spaceLimit;
	}

	public boolean isSyncUser() {
		return this.syncUser;
	}

	public boolean isVerified() {
		return this.verified;
	}

	public long getAccountType() {
		return this.accountType;
	}

	public void setAccountType(long accountType) {
		this.accountType = accountType;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getLastLogin() {
		return this.lastLogin;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	public boolean isTrial() {
		return this.trial;
	}

	public Date getExpirationDate() {
		return this.expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

}
