// Stand-in for the SMS billing service behind the title screen: it sends nothing and answers unpaid.
import javax.microedition.midlet.MIDlet;

/**
 * Each unlock step would send one paid text message. No message is sent here and every step
 * answers unpaid, so the menu stays locked. Only a test's own call may set paid.
 */
public final class PackLoader {
	// 仅供测试设置：视为已付费
	static boolean paid = false;

	public PackLoader(MIDlet midlet, String resource) {
	}

	// 第 step 步计费：返回是否已付费
	public boolean loadPack(int step, boolean send) {
		return paid;
	}
}
