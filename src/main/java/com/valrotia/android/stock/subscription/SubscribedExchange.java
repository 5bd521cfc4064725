package com.valrotia.android.stock.subscription;

/**
 * One exchange the user subscribes to, as the subscription server lists it: listing code, name (the trade code the
 * app keys its exchange tables by), group, description, alias, display rank, currency (flag) and account type ("01" for
 * the primary account's exchange).
 */
public class SubscribedExchange {

	private final String code;
	private final String name;
	private final String group;
	private final String description;
	private final String alias;
	private final int rank;
	private final String flag;
	private final String type;

	public SubscribedExchange(String code, String name, String group, String description, String alias, int rank,
			String flag, String type) {
		this.code = code;
		this.name = name;
		this.group = group;
		this.description = description;
		this.alias = alias;
		this.rank = rank;
		this.flag = flag;
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}

	public String getDescription() {
		return description;
	}

	public String getAlias() {
		return alias;
	}

	public int getRank() {
		return rank;
	}

	public String getFlag() {
		return flag;
	}

	public String getType() {
		return type;
	}
}
