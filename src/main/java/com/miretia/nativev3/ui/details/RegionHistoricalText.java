package com.miretia.nativev3.ui.details;

/**
 * Fixed historical copy for the region application details.
 */
final class RegionHistoricalText {
    /** Sales scripts for opening a region */
    static final String[] SCRIPTS = {
            "现在开通区域是限时价，后续会恢复原价。你先锁定席位，后面运营收益按区域累计。",
            "你拿的是本区域真实运营席位，不是虚拟头衔；用户增长、节点增长、服务收益都会沉淀到你的区域。",
            "今天先把区域拿下，后续我再带你把招商、节点、收益管理全流程跑起来。",
            "这不是一次性买断展示位，而是持续运营权限。开通后可以长期管理区域并查看真实数据。",
            "如果你有资源渠道，现在是最好切入点；先拿区域，再做市场，成本和节奏都更稳。",
            "区域开通后可直接进入管理中心，后续话术、招商素材、运营动作都可以复制执行。",
    };

    /** Pricing tiers and payment notes */
    static final String[] DEVELOPMENT = {
            "1）全球原价按人口、经济规模和行政层级分档，单席原价控制在 5,000-2,000,000张通用卡。",
            "2）示例：忻州原价 20,000张通用卡，北京原价 1,000,000张通用卡，省会 / 直辖市 / 经济强市单独高档。",
            "3）页面展示当前费用、可用资产、协议提示与最终需付金额，实际以后台订单和审核结果为准。",
            "4）6月不支持 福利卡 抵扣，仅保留折扣；7月开始不支持折扣，恢复原价。",
            "页面价格用于招商展示和意向登记，所有支付统一进入系统账户 0。正式开通仍以平台审核、合同和后台确认为准。",
    };

    /**
     * The private constructor keeps this holder of static copy arrays from being instantiated. The
     * arrays stay mutable, so callers can change the shown text at runtime.
     */
    private RegionHistoricalText() {}
}
