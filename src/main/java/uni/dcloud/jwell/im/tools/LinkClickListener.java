package uni.dcloud.jwell.im.tools;

/**
 * Link点击回调接口
 * 
 */
public interface LinkClickListener {
	/**
	 * 处理Link链接点击行为
	 * 
	 * @param url
	 *            点击的Link
	 * @return true，使用相关的工具处理该Link或不做处理；false，使用android默认的Link处理方式
	 */
	public boolean onLinkClick(String url);
}
