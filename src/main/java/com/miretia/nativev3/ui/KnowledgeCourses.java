/*
 * Holds the fixed content of a four-section course: the section titles, a table of reference
 * sources and sixteen lessons, all built once as static arrays when the class loads. Each Lesson
 * links to the other tables only by value. Its section string matches an entry of SECTIONS. Its
 * source is a position in SOURCES, or -1. Its correct answer is a position in its own options
 * array. Readers of these arrays must resolve those links themselves, because nothing here does it
 * for them.
 */
package com.miretia.nativev3.ui;

/**
 * Final, with a private constructor, so it works only as a holder of constants.
 */
final class KnowledgeCourses {
    /**
     * Empty and private, so no instance is ever made and all content is reached through the static
     * fields.
     */
    private KnowledgeCourses() {}

    /**
     * Section titles in course order. Lessons store no index into this array; they repeat the
     * title as a string. Renaming an entry here therefore means editing the section value of every
     * matching lesson too, or grouping lessons by equality will find none for that section.
     */
    static final String[] SECTIONS = {
            "认识基础",
            "看懂模型",
            "选择方案",
            "动手应用"
    };

    /**
     * Six reference rows, each a two-element pair: a display label first, then an address. Lessons
     * point here by row position. Reordering or removing rows changes which reference a lesson
     * cites without any error. Appending rows at the end keeps every existing index valid.
     */
    static final String[][] SOURCES = {
            {"IBM · AI硬件", "https://www.ibm.com/think/topics/ai-hardware"},
            {"IBM · AI推理", "https://www.ibm.com/think/topics/ai-inference"},
            {"Hugging Face · 大模型课程", "https://huggingface.co/learn/llm-course/chapter1/1"},
            {"Hugging Face · 量化说明", "https://huggingface.co/docs/transformers/quantization/overview"},
            {"NVIDIA · 推理性能指标", "https://docs.nvidia.com/nim/benchmarking/llm/metrics"},
            {"Ollama · 本地部署常见问题", "https://docs.ollama.com/faq"}
    };

    /**
     * Sixteen lessons with ids 0 through 15, each id equal to its position in this array. They are
     * grouped four per section, in SECTIONS order, so ALL[id] finds a lesson only while the ids
     * stay contiguous and in this order. Every lesson here has exactly two options, a correct
     * value of 0 or 1, and a source that is -1 or between 0 and 5. That keeps every index inside
     * the arrays it points into.
     */
    static final Lesson[] ALL = {
            new Lesson(
                    0,
                    "认识基础",
                    "什么是算力",
                    "先把算力想成处理任务的能力",
                    "计算设备执行运算，需要处理器、内存、存储和软件配合。算力描述执行计算的能力，实际任务的速度还受模型、数据和网络影响。\n把电脑想成厨房，处理器像厨师，内存像操作台，硬盘像仓库。做一顿饭需要各部分一起工作。\n看配置时先写清想做的事，例如每天处理多少张图片、允许等待多久，再用相同任务比较不同设备。",
                    "同一份商品图，有的设备生成得快，有的慢。只有使用同一模型、相同图片尺寸与相同设置，时间才有比较意义。",
                    "输入任务|设备计算|输出结果",
                    "只看一个算力数字，就能判断生成视频的速度吗？",
                    new String[]{"可以，数值决定一切", "还要看模型和实际任务"},
                    1,
                    "实际速度由多项条件共同决定。选设备先跑自己的样例任务。",
                    0
            ),
            new Lesson(
                    1,
                    "认识基础",
                    "芯片、CPU与GPU",
                    "认识计算设备里的主要角色",
                    "芯片是把大量电子元件集成在一起的器件。电脑中的CPU和GPU都属于处理器，承担不同类型的工作。\nCPU处理操作系统、程序控制和许多通用任务。GPU适合同时处理大量相似运算，许多AI软件会利用GPU加速。\n一台AI设备仍需要CPU、内存、存储、电源及散热。核对GPU是否受到目标软件支持，再比较整体配置。",
                    "一个人依次核对订单，类似串行工作。多人分别核对一批订单，类似并行工作。这是理解方式，真实芯片的结构更复杂。",
                    "CPU统筹|GPU并行计算|软件协同",
                    "准备运行AI软件时，应先核对什么？",
                    new String[]{"目标软件支持哪些硬件", "只看机箱外观"},
                    0,
                    "软件兼容性直接影响设备能否完成任务。",
                    0
            ),
            new Lesson(
                    2,
                    "认识基础",
                    "内存、显存与硬盘",
                    "分清容量各自用在哪里",
                    "内存供系统和程序临时工作，硬盘用于较长期保存文件，显存通常供独立GPU存放计算需要的数据。\n模型加载和运行会使用内存或显存，模型文件则需要磁盘空间。有些设备采用统一内存，内存分配方式与独立显卡不同。\n空间不足时可能无法加载模型、转用较慢的处理方式，或降低同时处理的任务数量。先看软件给出的实际需求。",
                    "仓库很大，操作台仍可能摆不下今天的材料。硬盘够用，不代表运行模型时内存或显存也够用。",
                    "硬盘保存文件|内存运行程序|显存支持GPU",
                    "大硬盘能自动解决显存不足吗？",
                    new String[]{"能，两者一样", "需要分别核对容量"},
                    1,
                    "硬盘、内存和显存的职责不同。统一内存设备要看具体共享机制。",
                    0
            ),
            new Lesson(
                    3,
                    "认识基础",
                    "AI模型是什么",
                    "理解模型、应用和算力的关系",
                    "AI模型由算法结构和训练得到的参数组成，用于处理输入并产生输出。运行模型需要配套软件与计算资源。\nAI应用把模型接入具体流程，比如整理会议、生成商品图、制作字幕。一项应用有时会组合多个模型。\n选择时先看模型能完成的任务，再看输入输出要求、许可条件和实际质量。模型参数更多并不保证每个任务都更合适。",
                    "把应用想成照相馆的服务流程，模型像其中一种处理工具，设备提供运行工具的能力。接单、选片与交付也需要流程。",
                    "应用接收需求|模型处理内容|设备执行运算",
                    "客户要商品图，最先明确什么？",
                    new String[]{"用途、风格与交付规格", "只问模型有多大"},
                    0,
                    "需求明确后，才能比较模型、速度和成本。",
                    2
            ),
            new Lesson(
                    4,
                    "看懂模型",
                    "训练、微调与推理",
                    "日常生成内容主要用到推理",
                    "训练使用数据调整模型参数。微调在已有模型的基础上继续训练，让它更适合某些任务或风格。\n推理是使用已经训练好的模型处理新输入。发起一次文本回答、生成图片或识别语音，常常属于推理流程。\n微调需要数据、算力、评估与许可条件。很多任务可先用提示词、模板或检索资料完成，再判断是否需要微调。",
                    "学习做菜对应训练，专门练习某类菜对应微调，按照客人的要求做一道菜对应推理。这个比喻帮助区分三种活动。",
                    "数据与训练|训练好的模型|输入与推理",
                    "用已经部署的模型生成一张图，主要属于什么？",
                    new String[]{"推理", "重新训练整个模型"},
                    0,
                    "一次生成通常调用已有模型进行推理。",
                    1
            ),
            new Lesson(
                    5,
                    "看懂模型",
                    "参数、量化与上下文",
                    "看懂配置单里的常见词",
                    "参数是模型训练过程中学习到的数值。参数数量影响模型体积与运行需求，具体效果还与训练数据和方法有关。\n量化把模型中的部分数值用更少的位数表示，能够减少存储和内存需求。质量和速度会随方法、硬件与任务改变。\n上下文是模型本次能处理的输入范围。长文、历史对话和输出会占用资源，增加上下文或并发时，要重新测试内存需求。",
                    "打包文件占用空间与工作时占用空间不同。下载了模型文件，运行时仍要预留缓存和其他计算空间。",
                    "模型参数|量化后加载|上下文与缓存",
                    "量化后运行效果和速度应如何判断？",
                    new String[]{"在目标设备上验证实际任务", "所有模型都一定更快"},
                    0,
                    "量化降低部分资源需求，但实际质量与速度需要验证。",
                    3
            ),
            new Lesson(
                    6,
                    "看懂模型",
                    "提示词与参考资料",
                    "让AI更容易理解你想要什么",
                    "提示词可以包含目标、背景、输入材料、约束和输出格式。把关键要求写完整，比只说“做好一点”更容易得到可用初稿。\n可以提供自己有权使用的参考文字、图片或结构，明确哪些细节必须保留。生成后逐项核对结果。\n内容很长时，先让AI列提纲，再按部分完成。涉及客户隐私或内部资料时，先确认所用服务的数据处理方式。",
                    "可以请AI为一家早餐店写三条中文短文案，每条不超过四十字，突出新鲜现做，语气亲切，列出每条适用场景。",
                    "明确目标|补充材料与限制|检查输出",
                    "要让输出更接近需要，哪种做法更有效？",
                    new String[]{"只反复说再好一点", "写清目标、材料和格式"},
                    1,
                    "具体要求能减少反复修改，生成后仍需要核对。",
                    2
            ),
            new Lesson(
                    7,
                    "看懂模型",
                    "怎样判断AI结果可用",
                    "建立简单的交付检查习惯",
                    "模型输出可能出现事实错误、遗漏或不符合要求的内容。使用前需要针对任务进行检查。\n文字核对事实、名称和数字，图片核对主体、数量和文字，音频核对发音与授权，视频核对人物一致性、字幕和声音。\n先约定验收标准，保留输入、设置、输出与修改记录。用多个真实样例检查，才能知道方案是否稳定。",
                    "客户要两个人的访谈画面，就检查每个镜头的人数和身份。出现多余人物，需要修改或重做对应镜头。",
                    "任务要求|检查与修订|可用交付",
                    "AI生成后能直接当成核实过的事实吗？",
                    new String[]{"能，生成完成就正确", "应按用途核对内容"},
                    1,
                    "内容审核和事实核对属于交付流程的一部分。",
                    2
            ),
            new Lesson(
                    8,
                    "选择方案",
                    "家庭部署还是托管",
                    "把设备管理责任想清楚",
                    "家庭部署把设备放在自己可管理的场所，需要安排电力、散热、网络、噪声和维护。适合评估需要本地处理的数据与工作流程。\n托管把设备放在服务方场地，需要在协议中明确设备归属、维护责任、使用权限、费用、取回方式和故障处理。\n比较方案时同时核对模型许可、服务可用性与数据路径。可运行的模型由硬件、软件、许可及服务条件共同决定。",
                    "白天要营业的店铺，可能对噪声和占地更敏感。先计算场地条件，再比较本地部署和托管的完整费用。",
                    "家庭条件|托管服务条款|实际任务验证",
                    "选择托管前应该确认什么？",
                    new String[]{"设备归属、费用和维护责任", "只看宣传效果"},
                    0,
                    "把服务范围和责任写进可核对的方案。",
                    5
            ),
            new Lesson(
                    9,
                    "选择方案",
                    "已有设备怎样接入",
                    "先盘点，再做样例测试",
                    "先记录CPU、GPU型号及显存、内存、可用磁盘空间、系统、网络和持续运行条件。记录设备归属与可使用时间。\n按目标模型文档检查驱动、软件和硬件兼容性，运行小样例，再逐步增加图片尺寸、上下文或任务量。\n保存测试条件和结果。若要向他人提供服务，还需设计任务排队、权限、日志和故障恢复，确认后再承接订单。",
                    "有一台闲置电脑，先用同一份素材试做一次字幕任务，记录完成时间、资源占用和人工修订量，再判断能承接多少业务。",
                    "记录现有配置|运行小样例|验证持续服务",
                    "设备能开机，就代表能稳定承接AI订单吗？",
                    new String[]{"还要验证兼容、质量和持续运行", "任何电脑都可以"},
                    0,
                    "接单能力来自可重复完成任务的能力。",
                    5
            ),
            new Lesson(
                    10,
                    "选择方案",
                    "裸机租赁与解决方案",
                    "分清租到的是设备还是服务",
                    "裸机或计算资源租赁通常提供约定硬件或虚拟资源，模型、运行环境和业务流程需要由使用方按约定准备。\n解决方案把模型、工具和流程整合为具体服务。仍需确认包含哪些软件、维护、培训、任务额度和交付支持。\n比较报价时确认计费单位、占用时段、磁盘与网络费用、最低使用量和结束后的数据保存方式。",
                    "租工作室可以只租场地，也可以购买带设备和人员的服务。两种方案要按自己具备的能力与目标比较。",
                    "租计算资源|准备模型与流程|完成具体业务",
                    "拿到租赁设备后，第一步应确认什么？",
                    new String[]{"默认所有软件都已装好", "合同中包含哪些环境与服务"},
                    1,
                    "把设备、软件和服务的范围分别核对清楚。",
                    0
            ),
            new Lesson(
                    11,
                    "选择方案",
                    "费用怎样算清楚",
                    "从收入、成本和回款三个角度看",
                    "项目预算可列出设备折旧或租金、电费、托管、软件、存储、网络、人工和售后等成本。按同一周期比较。\n用一批教学订单算一算，假设收款一千元，计算资源三百元、人工二百元、其他成本一百元，本例剩余四百元。真实项目还需补齐税费等项目。\n回款时间影响现金流，设备闲置、返工和故障也影响结果。收益以真实订单和完整成本核算，先用小规模业务验证。",
                    "准备接十个视频订单时，先试做一个，记录生成次数、返工时间和交付成本，再估算整批任务。",
                    "真实收款|扣除完整成本|核对回款时间",
                    "计算项目收益时，应考虑返工和闲置吗？",
                    new String[]{"应计入实际成本与利用率", "不用，只看设备价格"},
                    0,
                    "本课为原创教学算例。经营核算需要完整记录实际收入和成本。",
                    -1
            ),
            new Lesson(
                    12,
                    "动手应用",
                    "图片与短视频服务",
                    "从一个明确的客户需求开始",
                    "先确认图片用途、尺寸、主体数量、风格和参考素材。视频还要确认时长、画幅、分镜、人物、台词、配音及字幕。\n先交付一张示意图或短样片，让客户确认方向，再完成整套素材。保留一致的人物与产品参考，减少中途变化。\n验收时逐镜头核对主体、产品细节、连续性、文字和声音。交付文件应包含约定格式，并说明修改范围。",
                    "给咖啡店制作短片，先确认一款产品和三个镜头，完成样片后再扩展。每个镜头使用同一份产品参考。",
                    "需求与参考|小样确认|成片与验收",
                    "做长视频前，哪一步有助于减少返工？",
                    new String[]{"先确认短样片", "先随机生成全部镜头"},
                    0,
                    "先确认风格、主体和内容，再扩大制作。",
                    -1
            ),
            new Lesson(
                    13,
                    "动手应用",
                    "语音、音乐与字幕",
                    "先确认权利，再做可听的样例",
                    "语音服务可包括文字转语音、录音转文字和字幕。音乐制作需要确认用途、风格、时长、演唱与输出格式。\n使用真人声音、歌曲或素材前，确认本人授权或适用许可。语音识别后检查姓名、术语与数字，合成后完整试听。\n先做一段短样，核对语速、情绪、发音和背景音，再完成全长内容。字幕核对时间轴与画面同步。",
                    "把一段会议录音整理成纪要，先转写，再逐项核对人名和待办事项。可将不确定的词标记出来交由录音提供者确认。",
                    "授权素材|生成或转写|试听与校对",
                    "识别出的客户姓名不确定时怎么办？",
                    new String[]{"标记并向材料提供者核对", "随意猜一个姓名"},
                    0,
                    "关键事实与授权都需要在交付前确认。",
                    -1
            ),
            new Lesson(
                    14,
                    "动手应用",
                    "从3D模型到打印成品",
                    "理解生成、检查、切片与打印",
                    "3D模型描述物体的形状。能在屏幕上显示的模型，还需要检查尺寸、封闭性、壁厚、支撑和材料等条件，才能判断打印方式。\n切片软件将模型转成打印机使用的逐层指令。按打印机、喷嘴和材料选择参数，再预览时间、用料与路径。\n先做小样验证尺寸和强度，处理失败、后加工与包装成本。制作实物前确认模型授权和成品使用要求。",
                    "客户要定制名牌，先确认姓名与尺寸，打印小样核对孔位，再批量生产。模型图、打印参数和成品照片一起留档。",
                    "模型检查|切片预览|小样与成品",
                    "拿到AI生成的模型能直接保证打印成功吗？",
                    new String[]{"能，只要文件存在", "需要检查模型并试打"},
                    1,
                    "本课为原创工作流程示例，打印要求以设备与材料文档为准。",
                    -1
            ),
            new Lesson(
                    15,
                    "动手应用",
                    "把能力变成一项服务",
                    "连接客户需求、交付和持续改进",
                    "选择一个可清楚描述的客户问题，写明交付物、完成时间、修改次数和价格范围，先完成一单可验收的真实服务。\n算力中心对应设备与输出能力，用力中心对应应用消耗，卖力中心对应客户与销售，合力中心对应人员组织和协作。\n保留客户确认、成本、交付和售后记录。每次复盘需求是否明确、交付是否稳定、成本是否可控，再决定是否扩大。",
                    "先提供一套商品图服务，明确图片数量与尺寸，测出交付成本，再形成可复用报价和流程。扩大业务要以真实需求验证。",
                    "了解客户|明确交付与成本|完成订单与复盘",
                    "准备扩大服务规模前，更应先检查什么？",
                    new String[]{"真实需求、交付质量和成本", "只扩大宣传"},
                    0,
                    "本课为原创经营教学示例，实际业务依据正式方案和真实服务能力。",
                    -1
            )
    };

    /**
     * One lesson record: reading text, a worked scenario, a step diagram, a single multiple-choice
     * question with one explanation, and an optional cited reference. All fields are final and set
     * only by the constructor.
     */
    static final class Lesson {
        /**
         * Equals the lesson's position in ALL, which lets an id double as an array index.
         */
        final int id;
        /**
         * Must equal one of the SECTIONS strings exactly. It is a copy of the title, not a link,
         * so a typo leaves the lesson out of its section.
         */
        final String section;
        final String title;
        final String summary;
        /**
         * Main text, with paragraphs separated by '\n' inside the string rather than kept as
         * separate array elements.
         */
        final String body;
        /**
         * A concrete scenario that illustrates the body, kept apart from it.
         */
        final String example;
        // Steps separated by '|'
        final String diagram;
        /**
         * Quiz prompt. Its choices are in options, and the right one is chosen by correct.
         */
        final String question;
        /**
         * Choices in display order. The correct field refers to these positions, so swapping two
         * choices also requires updating correct.
         */
        final String[] options;
        // Index into options
        final int correct;
        /**
         * One explanation for the question as a whole, not one per option.
         */
        final String answer;
        // Index into SOURCES, or -1 when there is none
        final int source;

        /**
         * Stores each argument as given, with no range checks. A correct value outside options, a
         * source past the end of SOURCES, or a section absent from SECTIONS is accepted here. The
         * values written in ALL are what keep these in range.
         */
        Lesson(int id, String section, String title, String summary, String body, String example, String diagram, String question, String[] options, int correct, String answer, int source) {
            this.id = id;
            this.section = section;
            this.title = title;
            this.summary = summary;
            this.body = body;
            this.example = example;
            // Splitting at '|' yields the steps in order; lesson 0's diagram splits into three
            // steps.
            this.diagram = diagram;
            this.question = question;
            // Keeps the array reference that was passed in, so the lesson shares the same array
            // object created inline in ALL.
            this.options = options;
            // For example, lesson 0 passes 1, so options[1], its second choice, is the right
            // answer, while lesson 1 passes 0, marking its first choice.
            this.correct = correct;
            this.answer = answer;
            // For example, lesson 5 passes 3, naming the fourth SOURCES row, while lesson 11
            // passes -1 to mean no reference. Callers must test for -1 before indexing, since
            // SOURCES[-1] throws ArrayIndexOutOfBoundsException.
            this.source = source;
        }
    }
}
