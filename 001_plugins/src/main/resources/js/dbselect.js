// DB select: offers the values of the REST list for what is typed into each input marked "dbselect".
(function () {
    function attach(input) {
        var select = document.createElement("select");
        select.className = "select dbselect-values";
        input.parentNode.insertBefore(select, input.nextSibling);

        function refresh() {
            var request = new XMLHttpRequest();
            request.open("GET", AJS.contextPath() + "/rest/dbselect/1.0/proceed/generate?mask=" + encodeURIComponent(input.value));
            request.onload = function () {
                if (request.status !== 200) {
                    return;
                }
                select.options.length = 0;
                JSON.parse(request.responseText).forEach(function (value) {
                    select.options.add(new Option(value, value));
                });
            };
            request.send();
        }

        input.addEventListener("input", refresh);
        select.addEventListener("change", function () {
            if (select.value) {
                input.value = select.value;
            }
        });
        refresh();
    }

    function init() {
        Array.prototype.forEach.call(document.querySelectorAll("input.dbselect"), attach);
    }

    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", init);
    } else {
        init();
    }
})();
