/*
 * Defines the report that the image-processing monitor fills in and Gson can serialize. One
 * ImageProcessInfo holds a name, a category, a DeviceLabel describing hardware and output
 * settings, and a list of Actions. Each Action bundles an ActionLabel (format, error code,
 * function name), an ActionMetric (the numbers for one step) and an ActionBaggage (material id and
 * creation time). Every field carries @SerializedName, which fixes its JSON key whatever the
 * Kotlin property is called. All constructors are internal, so objects are built only within this
 * module.
 */
package com.renvozo.meitupic.monitor

import com.google.gson.annotations.SerializedName

/**
 * Constructor arguments are copied into nullable backing fields in init. The report keeps the same
 * list reference it was given, so adding to actions changes this report.
 */
class ImageProcessInfo internal
constructor(name: String, category: String, label: DeviceLabel, actions: ArrayList<Action>) {
    @SerializedName("name")
    private var name: String? = null

    @SerializedName("category")
    private var category: String? = null

    @SerializedName("label")
    private var label: DeviceLabel? = null

    // Readable from outside but reassignable only here. ImageProcessMonitor still appends to and
    // removes from the list in place.
    @SerializedName("actions")
    var actions: ArrayList<Action>? = null
        private set

    init {
        this.name = name
        this.category = category
        this.label = label
        this.actions = actions
    }

    // String fields are wrapped in single quotes; '\''.toString() just yields a one-character
    // string for concatenation. Nested objects print through their own toString.
    override fun toString(): String {
        return "ImageProcessInfo{" +
                "name='" + name + '\''.toString() +
                ", category='" + category + '\''.toString() +
                ", label=" + label +
                ", actions=" + actions +
                '}'.toString()
    }

    // One recorded processing step. Its three parts are required at construction and have no
    // setters afterwards.
    class Action internal constructor(
        label: ActionLabel,
        metric: ActionMetric,
        baggage: ActionBaggage
    ) {
        @SerializedName("label")
        private var label: ActionLabel? = null

        @SerializedName("metric")
        private var metric: ActionMetric? = null

        @SerializedName("baggage")
        private var baggage: ActionBaggage? = null

        init {
            this.label = label
            this.metric = metric
            this.baggage = baggage
        }

        override fun toString(): String {
            return "Action{" +
                    "label=" + label +
                    ", metric=" + metric +
                    ", baggage=" + baggage +
                    '}'.toString()
        }
    }

    // Parameter names are snake_case while fields are camelCase. The JSON keys follow the
    // @SerializedName values, not either name.
    class ActionLabel internal constructor(
        image_format: String,
        error_code: String,
        function: String
    ) {

        @SerializedName("image_format")
        private var imageFormat: String? = null

        @SerializedName("error_code")
        private var errorCode: String? = null

        @SerializedName("function")
        private var function: String? = null

        init {
            this.imageFormat = image_format
            this.errorCode = error_code
            this.function = function
        }

        override fun toString(): String {
            return "ActionLabel{" +
                    "image_format='" + imageFormat + '\''.toString() +
                    ", error_code='" + errorCode + '\''.toString() +
                    ", function='" + function + '\''.toString() +
                    '}'.toString()
        }
    }

    // ImageProcessMonitor passes -1 for any width, height or file size it could not determine, 1
    // or 0 as suc, and the value returned by DurationTracker.stop as pt.
    class ActionMetric internal constructor(
        pt: Long,
        suc: Int,
        input_width: Int,
        input_height: Int,
        outputWidth: Int,
        outputHeight: Int,
        fileSize: Long?
    ) {
        /**
         * These non-null fields have no initializers, which compiles only because init assigns
         * every one of them.
         */
        @SerializedName("pt")
        private var pt: Long

        @SerializedName("suc")
        private var suc: Int

        @SerializedName("input_width")
        private var inputWidth: Int

        @SerializedName("input_height")
        private var inputHeight: Int

        @SerializedName("output_width")
        private var outputWidth: Int

        @SerializedName("output_height")
        private var outputHeight: Int

        /**
         * Nullable, so under Gson's default settings a null file size is left out of the JSON
         * rather than written as a number.
         */
        @SerializedName("file_size")
        private var fileSize: Long? = null

        init {
            this.pt = pt
            this.suc = suc
            this.inputWidth = input_width
            this.inputHeight = input_height
            this.outputWidth = outputWidth
            this.outputHeight = outputHeight
            this.fileSize = fileSize
        }

        override fun toString(): String {
            return "ActionMetric{" +
                    "pt=" + pt +
                    ", suc=" + suc +
                    ", input_width=" + inputWidth +
                    ", input_height=" + inputHeight +
                    ", output_width=" + outputWidth +
                    ", output_height=" + outputHeight +
                    ", file_size=" + fileSize +
                    '}'.toString()
        }
    }

    // Every value is stored as a string, including counts and memory sizes, so numbers appear in
    // JSON as quoted text.
    class DeviceLabel
    internal constructor(
        cpu: String,
        processor_count: String,
        runtime_max_memory: String,
        ram: String,
        gpu: String,
        default_quality: String,
        output_quality: String,
        ab_code: String
    ) {

        @SerializedName("cpu")
        private var cpu: String? = null

        @SerializedName("processor_count")
        private var processorCount: String? = null

        @SerializedName("runtime_max_memory")
        private var runtimeMaxMemory: String? = null

        @SerializedName("ram")
        private var ram: String? = null

        // gpu, outputQuality and abCode have internal setters because ImageProcessMonitor rewrites
        // them at the start of each session. The other fields keep the values captured when the
        // label was built.
        @SerializedName("gpu")
        var gpu: String
            internal set

        @SerializedName("default_quality")
        private var defaultQuality: String? = null

        @SerializedName("output_quality")
        var outputQuality: String
            internal set

        @SerializedName("ab_code")
        var abCode: String
            internal set

        init {
            this.cpu = cpu
            this.processorCount = processor_count
            this.runtimeMaxMemory = runtime_max_memory
            this.ram = ram
            this.gpu = gpu
            this.defaultQuality = default_quality
            this.outputQuality = output_quality
            this.abCode = ab_code
        }

        override fun toString(): String {
            return "DeviceLabel(cpu='$cpu', processor_count='$processorCount', runtime_max_memory='$runtimeMaxMemory', ram='$ram', gpu='$gpu', default_quality='$defaultQuality', output_quality='$outputQuality', ab_code='$abCode')"
        }
    }

    // Only the material id comes from the caller. crashInfo always starts empty, and the timestamp
    // records the moment this baggage, and so its Action, was built.
    class ActionBaggage internal constructor(material_id: String?) {
        @SerializedName("material_id")
        private var materialId: String? = null

        /**
         * Its JSON key is crashInfo, in camelCase, unlike the snake_case keys elsewhere in the
         * report.
         */
        @SerializedName("crashInfo")
        private var crashInfo = ""

        @SerializedName("timestamp")
        private var timestamp: Long = 0

        init {
            this.materialId = material_id
            this.crashInfo = ""
            // Wall-clock milliseconds since the epoch, taken at construction.
            this.timestamp = System.currentTimeMillis()
        }

        override fun toString(): String {
            return "ActionBaggage(material_id=$materialId, timestamp=$timestamp, crashInfo='$crashInfo')"
        }
    }


}
